/*
 * Shows a table of a device's proxy points with their values and Niagara proxy details, and
 * resolves each row's link to a spy for that point's proxy extension. write builds each link from
 * the point's slot path relative to the device extension, with slashes replaced by dots. find
 * splits that name on dots and walks back down from the extension to the point. The two methods
 * must agree on this encoding for the links to resolve.
 */
package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.gx.BColor;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;

public class SpyPointsClient
    extends SpyDir
{

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

    public Spy find(String name)
    {
        // For floor1.ahu.temp the walk is get(floor1), then get(ahu), then get(temp); each step
        // before the last must be a component, and the end must be a control point with a Niagara
        // proxy extension, or a cast fails.
        String[] path = TextUtil.split(name, '.');
        BValue points = this.points;
        for (int i = 0; i < path.length; i++)
            points = ((BComponent)points).get(path[i]);

        BControlPoint pt = (BControlPoint)points;
        BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();
        return new SpyPoint(ext);
    }

    public void write(SpyWriter out)
        throws IOException
    {
        out.startTable(true);
        out.w("<tr>");
        out.thTitle("Path");
        out.thTitle("Value");
        out.thTitle("PointId");
        out.thTitle("MsgId");
        out.thTitle("Tuning");
        out.thTitle("LastRead");
        out.thTitle("Subscribed");
        out.thTitle("Subscription");
        out.thTitle("SubError");
        out.w("</tr>");

        // Here points is still the field, since the local array that shadows it is declared on the
        // next line.
        String base = points.getSlotPath().toString();
        BControlPoint[] points = this.points.getPoints();
        for (int i = 0; i < points.length; i++)
        {
            BControlPoint pt = points[i];
            String path = pt.getSlotPath().toString();
            // Drops the base path plus its separator, so base /a/points and point /a/points/f1/t
            // give f1/t.
            path = path.substring(base.length() + 1);

            BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();

            Object bg = pt.getStatus().getBackgroundColor(null);
            String lastReadDur = "-";
            long lastReadTicks = ext.getTuning().getLastReadTicks();
            // A zero tick means no read has happened yet, so the column keeps the dash.
            if (lastReadTicks != 0L)
                lastReadDur = BRelTime.toString(Clock.ticks() - lastReadTicks);

            out.w("<tr");
            // A point whose status gives no colour gets a row with no bgcolor attribute.
            if (bg != null) out.w(" bgcolor='").w(colorToHtmlString(bg)).w('\'');
            out.w(">");

            out.td(new StringBuffer("<a href='")
                    .append(path.replace('/', '.')).append("'>")
                    .append(path)
                    .append("</a>")
                    .toString());

            out.td(pt.getOutStatusValue().toString(pt.getFacets()));
            out.td(ext.getPointId());
            out.td(Integer.toString(ext.getMessageId()));
            out.td(ext.getTuningPolicyName());
            out.td(lastReadDur);
            // The subscribed column joins the subscribed flag, the knob count and the subscriber
            // count, for example true/2/1.
            out.td(new StringBuffer()
                    .append(pt.isSubscribed()).append('/')
                    .append(pt.getKnobCount()).append('/')
                    .append(pt.getSubscribers().length)
                    .toString());
            out.td(ext.getSubscriptionState());
            out.td(ext.getSubscriptionError());
            out.w("</tr>\n");
        }
        out.endTable();
    }

    static String colorToHtmlString(Object color)
    {
        return ((BColor)color).toHtmlString();
    }

    public SpyPointsClient(BNiagaraPointDeviceExt points)
    {
        this.points = points;
    }

    public final BNiagaraPointDeviceExt points;

}

/*
 * Lists the server-side subscriptions held by a device's server worker and links each one to a spy
 * on its component. Each row links by h followed by the entry's message id. find strips that first
 * character and looks the entry up by the remaining number, so links and lookups both rest on the
 * message id.
 */
package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.ServerEntry;
import com.tridium.nd.point.ServerWorker;

import java.io.IOException;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;

public class SpyPointsServer
    extends SpyDir
{

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

    public Spy find(String name)
    {
        // h42 becomes handle 42, the message id that write put into that row's link.
        int handle = Integer.parseInt(name.substring(1));  // strip preceding 'h'
        ServerEntry entry = points.serverWorker.getEntry(handle);
        return new ObjectSpy(entry.component);
    }

    public void write(SpyWriter out)
        throws IOException
    {
        ServerWorker sw = points.serverWorker;
        // Without a server worker, nothing at all is written, not even the table title.
        if (sw == null) return;

        int subCount = sw.getSubscriptionCount();
        ServerEntry[] entries = sw.getAllEntries();
        // Compares the worker's subscription count with its entry count; 5 and 5 give 5 matched,
        // while 5 and 6 give unmatched 5 != 6.
        String countStr = subCount == entries.length ?
            subCount + " matched" :
            "unmatched " + subCount + " != " + entries.length;

        // Entries are put in their own sort order before display.
        SortUtil.sort(entries);
        out.startTable(true);
        // The title spans all eleven header columns.
        out.trTitle("Subscriptions [" + countStr + ']', 11);
        out.w("<tr>")
                .th("MsgId") 
                .th("Component")
                .th("PathIn")
                .th("Type")
                .th("MinSend")
                .th("MaxSend")
                .th("LastSent")
                .th("SubDuration")
                .th("Changed")
                .th("Permissions")
                .th("Match")
                .w("</tr>\n");
        for (int i = 0; i < entries.length; i++)
        {
            ServerEntry e = entries[i];
            BComponent c = e.component;
            out.w("<tr>");

            out.td(String.valueOf(e.messageId));
            out.td(new StringBuffer()
                    .append("<a href='h")
                    .append(e.messageId)
                    .append("'>")
                    .append(c.toPathString())
                    .append("</a>")
                    .toString());
            out.td(e.pathToString());
            out.td(c.getType());
            out.td(BRelTime.toString(e.minSendTime));
            out.td(BRelTime.toString(e.maxSendTime));
            out.td(e.lastSentToString());
            out.td(e.subscribeDurationToString());
            out.td(String.valueOf(e.changed));
            out.td(String.valueOf(e.permissions));
            // The Match column shows whether the worker currently reports the component as
            // subscribed, checked separately from the entry being listed.
            out.td(String.valueOf(sw.isSubscribed(c)));

            out.w("</tr>");
        }
        out.endTable();
    }

    public SpyPointsServer(BNiagaraPointDeviceExt points)
    {
        this.points = points;
    }

    public final BNiagaraPointDeviceExt points;

}

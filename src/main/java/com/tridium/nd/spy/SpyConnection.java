/*
 * Renders a spy page for one Fox connection: a property table with the title, current time, client
 * interests, the connection's own properties and its session details, followed by a separate table
 * that logs when each interest was engaged and disengaged. write fixes this order and closes the
 * property table before the log table opens. Both interest sections are written only when the
 * connection is a client connection and are skipped silently otherwise. Tick values from the log
 * are turned into wall-clock text by toTime, which shares one formatter across calls.
 */
package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.SlotCursor;

public class SpyConnection
    extends Spy
{
    public void write(SpyWriter out)
        throws Exception
    {
        out.startProps();

        out.trTitle(title, 2);
        out.prop("currentTime", Clock.time());
        writeInterests(out);

        out.trTitle("Properties", 2);
        SlotCursor c = conn.loadSlots().getProperties();
        while (c.next())
            out.prop(c.property().getName(), c.get());

        out.trTitle("Session", 2);
        FoxSession session = conn.session();
        // A connection with no session still gets a row labelled null, so the Session section is
        // never left empty.
        if (session == null)
            out.prop("null", "");
        else
            session.dumpProps(out);

        out.endProps();

        // The log is written after endProps because it opens its own table and cannot sit inside
        // the property table.
        writeInterestLog(out);
    }

    private final void writeInterests(SpyWriter out)
        throws Exception
    {
        if (!(conn instanceof BFoxClientConnection))
            return;

        BFoxClientConnection conn = (BFoxClientConnection)this.conn;
        BFoxClientConnection.Interest[] interests = conn.getInterests();
        out.trTitle("Interests ["+interests.length+"] (see log below)", 2);
        for (int i=0; i<interests.length; ++i)
            out.prop("interest["+i+']', interests[i]);
    }

    private final void writeInterestLog(SpyWriter out)
    {
        if (!(conn instanceof BFoxClientConnection))
            return;

        BFoxClientConnection conn = (BFoxClientConnection)this.conn;
        BFoxClientConnection.InterestLogItem[] log =
            conn.getInterestLog();
        out.startTable(true);
        out.trTitle("Interest Log [" + log.length +']', 4);

        out.w("<tr>")
           .th("Interest")
           .th("Engage")
           .th("Disengage")
           .th("Duration")
           .w("</tr>\n");
        for (int i=0; i<log.length; ++i)
        {
            long now     = Clock.ticks();
            long start   = log[i].startTicks;
            long end     = log[i].endTicks;
            String engage = toTime(start);
            String disengage, duration;
            // An end tick of 0 marks an interest that is still engaged, so its duration runs up to
            // now, which is read again for each row.
            if (end == 0L) 
            { 
                disengage = "Active"; 
                duration  = BRelTime.toString(now - start); 
            }
            else
            { 
                disengage = toTime(end); 
                duration  = BRelTime.toString(end - start); 
            }
            out.tr(log[i].interest, engage, disengage, duration);
        }
        out.endTable();
    }
    
    /**
     * Maps a tick value onto wall-clock time by shifting it by the current gap between the
     * millisecond clock and the tick clock; with millis at 1,000,000 and ticks at 50,000, tick
     * 40,000 becomes 990,000, ten seconds ago. Synchronized because SimpleDateFormat does not
     * support concurrent use.
     */
    static synchronized String toTime(long ticks)
    {
        return format.format(new Date(Clock.millis() - Clock.ticks() + ticks));
    }
    
    public SpyConnection(String title, BFoxConnection conn)
    {
        this.title = title;
        this.conn  = conn;
    }
    
    static DateFormat format = new SimpleDateFormat("HH:mm:ss dd-MMM-yy z");
    
    public final String title;
    public final BFoxConnection conn;
}

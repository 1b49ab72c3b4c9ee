/*
 * Builds the spy page for one Niagara station: its identity and health, a summary of its client
 * and server Fox connections, and counts for its client points, Niagara virtuals and server
 * points. The constructor registers five child spies under fixed names. write links the section
 * titles to those same names, so each title opens the matching child. The client points and server
 * points spies share the station's one point device extension and view it from the client side and
 * the server side.
 */
package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

public class SpyStation
    extends SpyDir
{

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

    public void write(SpyWriter out)
        throws IOException
    {
        // An empty base keeps every link relative to this page, so each one resolves to a child
        // added in the constructor.
        String base = "";
        out.startProps();

        // station
        out.trTitle("Station " + station.getName(), 2);
        out.prop("path", station.toPathString());
        out.prop("handle", station.getHandle());
        out.prop("currentTime", Clock.time());
        out.prop("health", station.getHealth());
        out.prop("health.lastOkTime", station.getHealth().getLastOkTime());
        out.prop("health.lastFailTime", station.getHealth().getLastFailTime());
        out.prop("health.lastFailCause", station.getHealth().getLastFailCause());

        // client connection
        out.trTitle("<a href='" + base + "client'>Client Connection</a>", 2);
        // Client-only rows follow the common ones; interests shows only how many the client holds,
        // and the full list is on the client child page.
        BFoxClientConnection client = station.getClientConnection();
        writeCommonConn(out, client);
        out.prop("username",   client.getUsername());
        out.prop("connect",    client.getLastConnectTime());
        out.prop("disconnect", client.getLastDisconnectTime() + ": " + client.getLastDisconnectCause());
        out.prop("failure",    client.getLastFailureTime() + ": " + client.getLastFailureCause());
        out.prop("nextAttempt",client.getNextAttemptTime());
        out.prop("interests",  client.getInterests().length);

        // server connection
        out.trTitle("<a href='" + base + "server'>Server Connection</a>", 2);
        // The server section puts the last login's time, user and address into a single row.
        BFoxServerConnection server = station.getServerConnection();
        writeCommonConn(out, server);
        out.prop("connect",      server.getLastConnectTime());
        out.prop("lastLogin",    server.getLastLoginTime() + ": " + server.getLastLoginUsername() +  " from " + server.getLastLoginAddress());
        out.prop("disconnect",   server.getLastDisconnectTime() + ": " + server.getLastDisconnectCause());

        // points
        out.trTitle("<a href='" + base + "pointsClient'>Client Points</a>", 2);
        BNiagaraPointDeviceExt points = station.getPoints();
        out.prop("count", SpyStations.toPointsClient(points));

        out.trTitle("<a href='" + base + "niagaraVirtuals'>Client Niagara Virtuals</a>", 2);
        BNiagaraVirtualGateway gateway = station.getVirtual();
        out.prop("count", SpyStations.toNiagaraVirtuals(gateway));

        out.trTitle("<a href='" + base + "pointsServer'>Server Points/Virtuals</a>", 2);
        // The server count is taken from the same device extension as the client points count.
        out.prop("count", SpyStations.toPointsServer(points));

        out.endProps();
    }

    private final void writeCommonConn(SpyWriter out, BFoxConnection conn)
    {
        out.prop("state", conn.getState());

        // A missing session is reported as the text null instead of being skipped.
        FoxSession session = conn.session();
        if (session == null)
            out.prop("session", "null");
        else
        {
            int id = session.getId();
            // Hello values default to unknown, giving id=3 (unknown  unknown) when the remote end
            // sent neither key.
            String appName   = session.getRemoteHello().getString("app.name", "unknown");
            String appVersion = session.getRemoteHello().getString("app.version", "unknown");
            out.prop("session", "id=" + id + " (" + appName + "  " + appVersion + ')');
        }
    }

    public SpyStation(BNiagaraStation station)
    {
        this.station = station;
        String name  = station.getName();

        // These names must match the hrefs written in write; renaming one here breaks its link on
        // the station page.
        add("client",         new SpyConnection(name + " Client Connection", station.getClientConnection()));
        add("server",         new SpyConnection(name + " Server Connection", station.getServerConnection()));
        add("pointsClient",   new SpyPointsClient(station.getPoints()));
        add("niagaraVirtuals",new SpyNiagaraVirtualsClient(station.getVirtual()));
        add("pointsServer",   new SpyPointsServer(station.getPoints()));
    }

    public final BNiagaraStation station;

}

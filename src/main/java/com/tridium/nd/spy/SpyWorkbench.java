/*
 * Shows one inbound Fox server connection: a property table with its last login address, user,
 * connect time and remote app, followed by the spy output of its station broker channel's proxy
 * broker. The constructor registers a SpyConnection child under "connection", which the title
 * row's link points at.
 */
package com.tridium.nd.spy;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.broker.BBrokerChannel;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyWorkbench extends SpyDir
{
  public SpyWorkbench(BFoxServerConnection conn)
  {
    this.conn = conn;
    add("connection", new SpyConnection("Workbench Connection", conn));
  }

  public void write(SpyWriter out)
    throws IOException
  {
    out.startProps();
    out.trTitle("<a href='connection'>Connection</a>", 2);
    out.prop("address",     conn.getLastLoginAddress());
    out.prop("user",        conn.getLastLoginUsername());
    out.prop("connectTime", conn.getLastConnectTime());
    out.prop("app",         SpyWorkbenchs.getAppString(conn));
    out.endProps();

    // If the connection has no channel named "station", an error line replaces the broker output.
    BBrokerChannel broker = (BBrokerChannel)conn.getChannels().get("station");
    if (broker == null)
      out.w("ERROR: No station broker channel");
    else
      broker.getProxyBroker().spy(out);
  }

  public final BFoxServerConnection conn;
}

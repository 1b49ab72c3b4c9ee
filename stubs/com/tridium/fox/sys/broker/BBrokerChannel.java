// Stand-in for the host framework: the "station" channel a desktop session's proxies go through;
// its broker's spy shows the connection it serves.
package com.tridium.fox.sys.broker;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxConnection;

public class BBrokerChannel
  extends BFoxChannel
{
  public BBrokerChannel() { super("station"); }

  public ProxyBroker getProxyBroker() { return broker; }

  public class ProxyBroker
  {
    public void spy(SpyWriter out)
    {
      BFoxConnection c = getConnection();
      out.startProps("Proxy Broker");
      out.prop("connection", c == null ? "none" : c.toPathString());
      out.prop("state", c == null ? "" : c.getState());
      out.prop("user", c == null || c.getSessionContext() == null ? "" : c.getSessionContext().getUser().getName());
      out.endProps();
    }
  }

  private final ProxyBroker broker = new ProxyBroker();

  public static final Type TYPE = Sys.loadType(BBrokerChannel.class);
  public Type getType() { return TYPE; }
}

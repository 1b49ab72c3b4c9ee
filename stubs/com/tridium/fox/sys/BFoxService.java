// Stand-in for the host framework: the station's Fox server. While it runs it listens on its port
// (and on foxsPort when foxs is enabled, carried the same plain way) on the loopback interface and
// answers roll calls. Each accepted session goes to makeServerConnection; a station's hello is
// refused while the network that owns this service (its parent) is in fault, a tunnel always
// (Fox tunnelling is never licensed here).
package com.tridium.fox.sys;

import java.net.InetAddress;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxServer;
import com.tridium.fox.session.FoxSession;

public class BFoxService
  extends BComponent
  implements BIService
{
  public static final Property port = newProperty(0, 1911, null);
  public static final Property foxsEnabled = newProperty(0, false, null);
  public static final Property foxsPort = newProperty(0, 4911, null);
  public static final Property tunnelingEnabled = newProperty(0, false, null);
  public static final Property onlyTunnelKnownStations = newProperty(0, false, null);
  public static final Property serverConnections = newProperty(0, new BServerConnections(), null);

  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v); }
  public boolean getFoxsEnabled() { return getBoolean(foxsEnabled); }
  public int getFoxsPort() { return getInt(foxsPort); }
  public boolean getOnlyTunnelKnownStations() { return getBoolean(onlyTunnelKnownStations); }
  public BServerConnections getServerConnections() { return (BServerConnections)get(serverConnections); }
  public FoxServer getFoxServer() { return server; }

  /** The connection for a session whose hello names no station: a new child of serverConnections. */
  public BFoxServerConnection makeServerConnection(FoxSession session, FoxMessage hello) throws Exception
  {
    BFoxServerConnection c = new BFoxServerConnection();
    getServerConnections().add("session" + session.getId(), c, 2);
    return c;
  }

  private void accept(FoxSession s)
  {
    FoxMessage hello = s.getRemoteHello();
    try
    {
      if (hello.getOptional("fox.tunnel") != null)
        throw new Exception(Acceptor.foxTunnelingLicensed() ? "Fox tunneling is not served here" : "Fox tunneling is not licensed");
      BDeviceNetwork n = BDevice.ancestor(this, BDeviceNetwork.class);
      if (hello.getOptional("station.name") != null && n != null && n.getStatus().isFault())
        throw new Exception("Network fault: " + n.getFaultCause());
      makeServerConnection(s, hello).accept(s);
    }
    catch (Exception e)
    {
      log.message("Refused " + hello.getString("station.name", "session") + ": " + e);
      s.refuse(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /** What a roll call learns of this station. */
  private FoxMessage rollcall()
  {
    FoxMessage m = new FoxMessage("station");
    BStation st = Sys.getStation();
    m.add("station.name", st == null ? "" : st.getStationName());
    m.add("hostName", Sys.getLocalHost().getHostname());
    m.add("hostAddress", InetAddress.getLoopbackAddress().getHostAddress());
    m.add("scheme", getFoxsEnabled() ? "foxs" : "fox");
    m.add("foxPort", getFoxsEnabled() ? getFoxsPort() : getPort());
    return m;
  }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() throws Exception { listen(); }
  public void serviceStopped() { server.stop(); }

  public void changed(Property p, Context cx)
  {
    if (!isRunning() || p != port && p != foxsPort && p != foxsEnabled) return;
    server.stop();
    try { listen(); } catch (Exception e) { log.error("Fox server", e); }
  }

  private void listen() throws Exception
  {
    server.listen(getPort());
    if (getFoxsEnabled()) server.listen(getFoxsPort());
  }

  protected static final Log log = Log.getLog("fox");
  private final FoxServer server = new FoxServer(this::accept, this::rollcall);

  public static final Type TYPE = Sys.loadType(BFoxService.class);
  public Type getType() { return TYPE; }
}

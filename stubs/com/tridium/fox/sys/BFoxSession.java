// Stand-in for the host framework: a desktop-tool session to a station over Fox: a client
// connection of no station (its hello names no station), shared by every make() of one target.
package com.tridium.fox.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxSession
  extends BObject
  implements BISession
{
  public static BFoxSession make(String station, BHost host, int port, boolean foxs) { return make(station, host, port, foxs, null); }

  /** The session to that station, host, port, scheme and tunnel chain: an existing one or a new one. */
  public static synchronized BFoxSession make(String station, BHost host, int port, boolean foxs, String[] tunnel)
  {
    for (BFoxSession s : sessions)
      if (Objects.equals(s.station, station) && s.host.equals(host) && s.getPort() == port && s.getUseFoxs() == foxs && Arrays.equals(s.getTunnelAuthorities(), tunnel))
        return s;
    BFoxSession s = new BFoxSession(station, host, port, foxs, tunnel);
    sessions.add(s);
    return s;
  }

  public static synchronized BFoxSession[] list() { return sessions.toArray(new BFoxSession[0]); }

  private BFoxSession(String station, BHost host, int port, boolean foxs, String[] tunnel)
  {
    this.station = station;
    this.host = host;
    conn.setPort(port);
    conn.setUseFoxs(foxs);
    conn.host = host;
    conn.tunnel = tunnel;
  }

  public BFoxClientConnection getConnection() { return conn; }
  public BHost getHost() { return host; }
  public int getPort() { return conn.getPort(); }
  public boolean getUseFoxs() { return conn.getUseFoxs(); }
  public String[] getTunnelAuthorities() { return conn.tunnel; }
  public BICredentials getCredentials() { return credentials; }
  public void setCredentials(BICredentials c) { credentials = c; }

  /** The name it was made with, else the one the station gave in its hello (null before). */
  public String getStationName()
  {
    if (station != null || conn.session() == null) return station;
    return conn.session().getRemoteHello().getString("station.name", null);
  }

  public boolean isConnected() { return conn.isConnected(); }
  /** Opens the connection and keeps it open until disconnect(). */
  public void connect() throws Exception { engageNoRetry(SESSION); }
  public void disconnect() { disengage(SESSION); conn.manualDisconnect(); }
  public boolean isEngaged(String i) { return conn.isEngaged(new BFoxClientConnection.StringInterest(i)); }
  public void engageNoRetry(String i) throws Exception { conn.engageNoRetry(new BFoxClientConnection.StringInterest(i)); }
  public void engageNoRetry(String i, long failFast) throws Exception { conn.engageNoRetry(new BFoxClientConnection.StringInterest(i), failFast); }
  public void engageRetry(String i) throws Exception { conn.engageRetry(new BFoxClientConnection.StringInterest(i)); }
  public void disengage(String i) { conn.disengage(new BFoxClientConnection.StringInterest(i)); }

  public BOrd getOrdInSession() { return BOrd.make("ip:" + host.getHostname() + "|" + (getUseFoxs() ? "foxs:" : "fox:") + getPort()); }
  public String toString() { return String.valueOf(getOrdInSession()); }

  private static final String SESSION = "session";
  private static final List<BFoxSession> sessions = new ArrayList<>();
  private final String station;
  private final BHost host;
  private final BFoxClientConnection conn = new BFoxClientConnection();
  private volatile BICredentials credentials;

  public static final Type TYPE = Sys.loadType(BFoxSession.class);
  public Type getType() { return TYPE; }
}

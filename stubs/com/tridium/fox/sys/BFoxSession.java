// Stand-in for the host framework: a desktop-tool session to a station over Fox: a client
// connection of no station (its hello names no station), shared by every make() of one target.
// Ords resolved against it are resolved on the remote station ("station" channel); components come
// back as copies placed, at their remote paths and handles, in the session's space (getNavChild),
// whose actions run on the remote station; file ords go through the "file" channel, "history:"
// through the "history" channel.
package com.tridium.fox.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.baja.naming.*;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.*;

import com.tridium.fox.sys.broker.BBrokerChannel;
import com.tridium.fox.sys.file.*;
import com.tridium.history.fox.BHistoryChannel;

public class BFoxSession
  extends BSession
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
    space.setSession(this);
    space.getRootComponent().mount(space);
  }

  public BFoxClientConnection getConnection() { return conn; }
  public BHost getHost() { return host; }
  public int getPort() { return conn.getPort(); }
  public boolean getUseFoxs() { return conn.getUseFoxs(); }
  public String[] getTunnelAuthorities() { return conn.tunnel; }
  public BICredentials getCredentials() { return credentials; }
  public void setCredentials(BICredentials c) { credentials = c; }

  /** While connected the name the station gave in its hello, else the name it was made with. */
  public String getStationName()
  {
    return conn.isConnected() ? conn.session().getRemoteHello().getString("station.name", station) : station;
  }

  public boolean isConnected() { return conn.isConnected(); }
  /** Opens the connection as the credentials' user and keeps it open until disconnect(). */
  public void connect() throws Exception
  {
    if (credentials instanceof BUsernameAndPassword) conn.setUsername(((BUsernameAndPassword)credentials).getUsername());
    engageNoRetry(SESSION);
  }
  public void disconnect() { disengage(SESSION); conn.manualDisconnect(); }
  public boolean isEngaged(String i) { return conn.isEngaged(new BFoxClientConnection.StringInterest(i)); }
  public void engageNoRetry(String i) throws Exception { conn.engageNoRetry(new BFoxClientConnection.StringInterest(i)); }
  public void engageNoRetry(String i, long failFast) throws Exception { conn.engageNoRetry(new BFoxClientConnection.StringInterest(i), failFast); }
  public void engageRetry(String i) throws Exception { conn.engageRetry(new BFoxClientConnection.StringInterest(i)); }
  public void disengage(String i) { conn.disengage(new BFoxClientConnection.StringInterest(i)); }

  /** Resolves the ord on the remote station, connecting first if needed. */
  public OrdTarget resolve(BOrd ord)
  {
    try
    {
      if (!isConnected()) connect();
      BOrd rel = ord.relativizeToSession();
      String scheme = rel.parse()[0].getScheme();
      if (scheme.equals("history")) return new OrdTarget(((BHistoryChannel)conn.getChannels().get("history", BHistoryChannel.TYPE)).getSpace());
      if (scheme.equals("file")) return rel.resolve(new BFoxFileSpace((BFileChannel)conn.getChannels().get("file", BFileChannel.TYPE)));
      return new OrdTarget(((BBrokerChannel)conn.getChannels().get("station", BBrokerChannel.TYPE)).resolve(rel, space));
    }
    catch (UnresolvedException e) { throw e; }
    catch (Exception e) { throw new UnresolvedException(ord.toString(), e); }
  }

  /** "station": the space of the remote components resolved so far. */
  public BObject getNavChild(String name) { return name.equals("station") ? space : null; }

  /** 802 (fox) or 806 (foxs): a session to station a through host b, port c, tunnel chain d. */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x != 802 && x != 806) return super.fw(x, a, b, c, d);
    BFoxSession s = make((String)a, (BHost)b, (Integer)c, x == 806, (String[])d);
    s.conn.fwType = x;
    return s;
  }

  /** ip:host|fox:port, then a fox: query per tunnel hop. */
  public BOrd getOrdInSession()
  {
    String s = "ip:" + host.getHostname() + "|" + (getUseFoxs() ? "foxs:" : "fox:") + getPort();
    if (conn.tunnel != null) for (String a : conn.tunnel) s += "|fox:" + a;
    return BOrd.make(s);
  }
  public BOrd getNavOrd() { return getOrdInSession(); }
  public String toString() { return String.valueOf(getOrdInSession()); }

  private static final String SESSION = "session";
  private static final List<BFoxSession> sessions = new ArrayList<>();
  private final String station;
  private final BHost host;
  private final BFoxClientConnection conn = new BFoxClientConnection();
  private final BComponentSpace space = new BComponentSpace("station", new BStation())
  {
    public boolean isProxyComponentSpace() { return true; }
    public BValue invokeProxy(BComponent c, Action a, BValue arg)
    {
      try { return ((BBrokerChannel)conn.getChannels().get("station", BBrokerChannel.TYPE)).invoke(c, a, arg); }
      catch (Exception e) { throw new ActionInvokeException(e); }
    }
  };
  private volatile BICredentials credentials;

  public static final Type TYPE = Sys.loadType(BFoxSession.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: one end of a Fox session, as a component: its state and history,
// its own copies of the prototype channels, and the requests of the other side served by them.
package com.tridium.fox.sys;

import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Version;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.session.InvalidCommandException;

public abstract class BFoxConnection
  extends BComponent
  implements FoxSession.Handler
{
  public static final Property state = newProperty(1, "idle", null);
  public static final Property lastConnectTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastDisconnectTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastDisconnectCause = newProperty(1, "", null);

  public String getState() { return getString(state); }
  public BAbsTime getLastConnectTime() { return (BAbsTime)get(lastConnectTime); }
  public BAbsTime getLastDisconnectTime() { return (BAbsTime)get(lastDisconnectTime); }
  public String getLastDisconnectCause() { return getString(lastDisconnectCause); }

  /** The current or last session; null before the first. */
  public FoxSession session() { return session; }
  public boolean isConnected() { FoxSession s = session; return live && s != null && s.isOpen(); }

  /** The station whose clientConnection or serverConnection this is, else null. */
  public NiagaraStation getParentStation()
  {
    BComplex p = getParent();
    return p instanceof NiagaraStation ? (NiagaraStation)p : null;
  }

  /** The other side's "app.version"; null before the first session. */
  public Version getRemoteVersion()
  {
    FoxSession s = session;
    return s == null ? null : new Version(s.getRemoteHello().getString("app.version", "0"));
  }

  /**
   * The remote user's context: the user of this station's user service named by the other side's
   * hello ("fox.username"; no password check here), else a user without permissions.
   */
  public Context getSessionContext() { return context; }

  /** This connection's channels: a copy of each prototype channel, made on first use. */
  public synchronized BFoxChannelRegistry getChannels()
  {
    BValue v = get("channels");
    if (v == null) add("channels", v = new BFoxChannelRegistry(), 6);
    ((BFoxChannelRegistry)v).copyPrototypes();
    return (BFoxChannelRegistry)v;
  }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  /** The hello this side sends: names the local station if asked, then the owning station adds its tags. */
  FoxMessage makeHello(boolean named) throws Exception
  {
    FoxMessage h = new FoxMessage("hello");
    BStation stn = Sys.getStation();
    if (named && stn != null) h.add("station.name", stn.getStationName());
    h.add("hostName", Sys.getLocalHost().getHostname());
    h.add("app.name", stn != null ? "Station" : "Workbench");
    h.add("app.version", Sys.BAJA_VERSION);
    NiagaraStation st = getParentStation();
    if (st != null) st.initHello(h);
    return h;
  }

  /** Makes s the live session and starts serving it. */
  void opened(FoxSession s)
  {
    synchronized (openClose)
    {
      BUser user = null;
      try { user = (BUser)Sys.getService(BUserService.TYPE).get(s.getRemoteHello().getString("fox.username", "")); }
      catch (Exception e) { }
      synchronized (this)
      {
        session = s;
        context = new BasicContext(user != null ? user : new BUser());
        live = true;
      }
      setString(state, "connected");
      set(lastConnectTime, BAbsTime.now());
      s.start(this);
    }
  }

  /** Ends the live session, if any, then tells the channels and closed(). */
  void close(String cause)
  {
    synchronized (openClose)
    {
      FoxSession s;
      synchronized (this)
      {
        if (!live) return;
        live = false;
        s = session;
      }
      s.close(cause);
      setString(state, "idle");
      set(lastDisconnectTime, BAbsTime.now());
      setString(lastDisconnectCause, cause);
      Exception ex = new java.io.IOException(cause);
      for (SlotCursor c = getChannels().getProperties(); c.next(); )
        try { ((BFoxChannel)c.get()).sessionClosed(ex); } catch (Exception e) { log.error("sessionClosed", e); }
      closed();
    }
  }

  /** After a live session has ended. */
  abstract void closed();

  public void sessionClosed(FoxSession s, String cause) { synchronized (openClose) { if (s == session) close(cause); } }

  public FoxResponse process(FoxRequest req) throws Throwable { return channel(req.channel).process(req); }
  public void circuitOpened(FoxCircuit c) throws Throwable { channel(c.channel).circuitOpened(c); }

  private BFoxChannel channel(String name) throws InvalidCommandException
  {
    BValue v = getChannels().get(name);
    if (!(v instanceof BFoxChannel)) throw new InvalidCommandException("No channel " + name);
    return (BFoxChannel)v;
  }

  static final Log log = Log.getLog("fox");

  private volatile FoxSession session;
  private volatile Context context;
  private volatile boolean live;
  /** Opens, closes, and their callbacks, one at a time. */
  final Object openClose = new Object();

  public static final Type TYPE = Sys.loadType(BFoxConnection.class);
}

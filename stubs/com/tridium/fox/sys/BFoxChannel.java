// Stand-in for the host framework: one named channel of a Fox connection. Requests made here go to
// the channel of the same name on the other side of the connection's session.
package com.tridium.fox.sys;

import javax.baja.net.NotConnectedException;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.spy.FoxLog;

public abstract class BFoxChannel
  extends BComponent
{
  protected BFoxChannel(String name)
  {
    channelName = name;
    log = FoxLog.make("fox." + name);
  }


  /** Serves a request of the other side. */
  public FoxResponse process(FoxRequest req) throws Throwable { throw new InvalidCommandException(req.command); }

  /** Serves a circuit the other side opened; it is closed when this returns. */
  public void circuitOpened(FoxCircuit circuit) throws Throwable { throw new InvalidCommandException(circuit.command); }

  /** Told when the connection's session has ended. */
  public void sessionClosed(Throwable cause) throws Exception {}

  public FoxRequest makeRequest(String command) { return new FoxRequest(channelName, command); }
  public FoxResponse sendSync(FoxRequest req) throws Exception { return session().sendSync(req); }
  public void sendAsync(FoxRequest req) throws Exception { session().sendAsync(req); }
  public FoxCircuit openCircuit(String command) throws Exception { return session().openCircuit(channelName, command); }

  private FoxSession session()
  {
    BFoxConnection c = getConnection();
    if (c == null || !c.isConnected()) throw new NotConnectedException();
    return c.session();
  }

  /** The connection holding this channel (its registry's parent); null for a prototype. */
  public BFoxConnection getConnection()
  {
    BComplex r = getParent();
    return r != null && r.getParent() instanceof BFoxConnection ? (BFoxConnection)r.getParent() : null;
  }

  public BFoxClientConnection getClientConnection() { BFoxConnection c = getConnection(); return c instanceof BFoxClientConnection ? (BFoxClientConnection)c : null; }
  public BFoxServerConnection getServerConnection() { BFoxConnection c = getConnection(); return c instanceof BFoxServerConnection ? (BFoxServerConnection)c : null; }

  /** The remote user's context (see BFoxConnection.getSessionContext). */
  public Context getSessionContext() { return getConnection().getSessionContext(); }

  /** The remote user's permissions on that object (components by the user's own rule). */
  public BPermissions getPermissionsFor(BObject obj)
  {
    BUser u = getSessionContext().getUser();
    return obj instanceof BComponent ? u.getPermissionsFor((BComponent)obj) : u.getPermissions();
  }

  public boolean isTraceOn() { return log.isTraceOn(); }
  public void trace(String msg) { log.trace(msg); }

  public final FoxLog log;
  private final String channelName;

  public static final Type TYPE = Sys.loadType(BFoxChannel.class);
}

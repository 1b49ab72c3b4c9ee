package com.tridium.nd.point;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import java.util.ArrayList;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The points of a BNiagaraStation: proxy points that follow points of the remote station.
 * <p>
 * Protocol ("point" channel, see BPointChannel): the client worker sends "sub" and "unsub" batches
 * for the registered proxies (Niagara proxy exts and the station's virtual properties), and the
 * remote server worker answers each "sub" with the first value and then pushes "change" batches
 * within each proxy's min/max send times. Every subscription state change of every proxy of this
 * station happens under stateLock.
 * <p>
 * The client worker lives while the client connection is open, the server worker while the server
 * connection is; when the client connection closes every proxy goes back to unsubscribed, so it is
 * subscribed again on the next connection.
 */
public class BNiagaraPointDeviceExt
  extends BPointDeviceExt
  implements BINiagaraDeviceExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointDeviceExt.class);

////////////////////////////////////////////////////////////////
// Proxies
////////////////////////////////////////////////////////////////

  public void registerProxyExt(INiagaraProxyExt ext)
  {
    synchronized (proxyExts) { if (!proxyExts.contains(ext)) proxyExts.add(ext); }
  }

  /**
   * The client worker is not told; callers do that.
   */
  public void unregisterProxyExt(INiagaraProxyExt ext)
  {
    synchronized (proxyExts) { proxyExts.remove(ext); }
  }

  /**
   * A copy, so callers may iterate it while others register.
   */
  public INiagaraProxyExt[] getProxyExtensions()
  {
    synchronized (proxyExts) { return (INiagaraProxyExt[])proxyExts.toArray(new INiagaraProxyExt[proxyExts.size()]); }
  }

  /**
   * The "point" channel of the station's client connection, or null.
   */
  public BPointChannel getClientChannel()
  {
    BFoxClientConnection c = ((BNiagaraStation)getDevice()).getClientConnection();
    return c == null ? null : (BPointChannel)c.getChannels().get("point", BPointChannel.TYPE);
  }

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
////////////////////////////////////////////////////////////////

  public void clientOpened()
  {
    clientClosed();
    ClientWorker w = new ClientWorker(this);
    clientWorker = w;
    // A first pass now: proxies waiting for this connection engage it before its opener lets go.
    w.run();
    w.start();
  }

  public void clientClosed()
  {
    ClientWorker w = clientWorker;
    clientWorker = null;
    if (w == null) return;
    w.kill();
    // The remote station dropped our subscriptions with the session.
    INiagaraProxyExt[] exts = getProxyExtensions();
    synchronized (stateLock)
    {
      for (int i = 0; i < exts.length; ++i)
        if (exts[i] instanceof BNiagaraProxyExt) ((BNiagaraProxyExt)exts[i]).sessionClosed();
        else NiagaraProxyExtSupport.close(exts[i]);
    }
  }

  public void serverOpened()
  {
    serverClosed();
    ServerWorker w = new ServerWorker(this);
    serverWorker = w;
    w.start();
  }

  public void serverClosed()
  {
    ServerWorker w = serverWorker;
    serverWorker = null;
    if (w != null) w.kill();
  }

  public void stopped()
    throws Exception
  {
    clientClosed();
    serverClosed();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final Object stateLock = new Object();
  /** Null while the client connection is closed. */
  public volatile ClientWorker clientWorker;
  /** Null while the server connection is closed. */
  public volatile ServerWorker serverWorker;
  private final ArrayList proxyExts = new ArrayList();

}

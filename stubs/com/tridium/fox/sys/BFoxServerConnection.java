// Stand-in for the host framework: the Fox service's end of a session another station (its own
// NiagaraStation's serverConnection) or a desktop tool (a child of serverConnections) opened.
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

public class BFoxServerConnection
  extends BFoxConnection
{
  public static final Property lastLoginTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastLoginUsername = newProperty(1, "", null);
  public static final Property lastLoginAddress = newProperty(1, "", null);
  public static final Property lastLoginApp = newProperty(1, "", null);

  public BAbsTime getLastLoginTime() { return (BAbsTime)get(lastLoginTime); }
  public String getLastLoginUsername() { return getString(lastLoginUsername); }
  public String getLastLoginAddress() { return getString(lastLoginAddress); }

  public void forceDisconnect() { close("Force disconnect"); }

  /** Takes the accepted session (ending a previous one): answers the hello and serves it. */
  void accept(FoxSession s) throws Exception
  {
    synchronized (openClose)
    {
      close("Replaced by a new session");
      s.answer(makeHello(true));
      FoxMessage h = s.getRemoteHello();
      set(lastLoginTime, BAbsTime.now());
      setString(lastLoginUsername, h.getString("fox.username", ""));
      setString(lastLoginAddress, s.getRemoteAddress());
      setString(lastLoginApp, h.getString("app.name", "") + " " + h.getString("app.version", ""));
      opened(s);
      NiagaraStation st = getParentStation();
      if (st != null) st.serverOpened();
    }
  }

  /** Tells the station; a connection of no station leaves serverConnections. */
  void closed()
  {
    NiagaraStation st = getParentStation();
    BComplex p = getParent();
    if (st != null) st.serverClosed();
    else if (p instanceof BServerConnections) ((BComponent)p).remove(getPropertyInParent());
  }

  public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);
  public Type getType() { return TYPE; }
}

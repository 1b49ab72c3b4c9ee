// Stand-in for the host framework: the one desktop tool of this process. Its views look at this
// station's components, reached through the tool's own Fox session to this station (its user:
// credentials); sessions to other stations are opened by resolve.
package com.tridium.workbench.shell;

import javax.baja.sys.*;
import com.tridium.fox.sys.*;
import javax.baja.naming.*;
import javax.baja.security.*;
import javax.baja.space.BComponentSpace;
import javax.baja.workbench.BWbShell;

public class BNiagaraWbShell
  extends BWbShell
{
  public static final BNiagaraWbShell INSTANCE = new BNiagaraWbShell();

  /** Who the tool logs in as. */
  public volatile BICredentials credentials = new BUsernameAndPassword();

  /** Gives the station's space of that component the tool's session to this station, connected. */
  public void attach(BComponent c)
  {
    BComponentSpace space = c.getComponentSpace();
    if (space == null || space.getSession() != null || space != Sys.getStationSpace()) return;
    BFoxSession s = BFoxSession.make(Sys.getStation().getStationName(), Sys.getLocalHost(), ((BFoxService)Sys.getService(BFoxService.TYPE)).getPort(), false);
    s.setCredentials(credentials);
    try { s.connect(); } catch (Exception e) { throw new BajaRuntimeException(e); }
    space.setSession(s);
  }

  /** Logs in to the sessions of that ord with the credentials; answers what the ord resolves to. */
  public BObject resolve(BOrd ord, BICredentials c) throws Exception
  {
    String o = ord.toString();
    BOrd rel = ord.relativizeToSession();
    BObject r = null;
    for (BFoxSession s : BFoxSession.list())
    {
      if (!BOrd.make(s.getNavOrd(), rel).toString().equals(o)) continue;
      if (!s.isConnected()) { s.setCredentials(c); s.connect(); }
      if (r == null) r = rel.isNull() ? s : rel.get(s);
    }
    if (r == null) throw new UnresolvedException(o);
    return r;
  }

  public boolean isApplet() { return false; }
  public boolean isWebStart() { return false; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbShell.class);
  public Type getType() { return TYPE; }
}

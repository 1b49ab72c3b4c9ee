/*
 * Provides the Workbench manager for history import extensions that pull history data from another
 * station. It plugs in NiagaraImportModel for columns, NiagaraImportLearn for discovery and
 * ArchiveManagerController for actions. The manager holds one cached Fox session that
 * NiagaraImportLearn obtains through openFoxSession, so repeated discoveries reuse a live
 * connection. That session is disconnected and dropped when the manager is stopped or deactivated.
 */
package com.tridium.nd.ui.history;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ui.FoxSessionSupport;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BNiagaraHistoryImportManager manages the NiagaraHistoryExtensions that
 * import history data from the history of another station.
 *
 */
public class BNiagaraHistoryImportManager extends BHistoryImportManager
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraHistoryImportManager.class);

////////////////////////////////////////////////////////////////
// BMgrBase
////////////////////////////////////////////////////////////////

  protected ImportModel makeImportModel()
  {
    return new NiagaraImportModel(this);
  }

  protected MgrLearn makeLearn()
  {
    return new NiagaraImportLearn(this);
  }

  public MgrController makeController()
  {
    return new ArchiveManagerController(this);
  }

  public void doLoadValue(BObject value, Context cx)
  {
    super.doLoadValue(value, cx);
  }

  public void stopped() throws Exception
  {
    try
    {
      // Disconnects only when the connection type check does not return -1. Any Throwable is
      // swallowed so super.stopped() still runs, but if one is thrown before the next assignment
      // the cached session is not cleared.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
      {
        session.disconnect();
      }
      session = null;
    }
    catch (Throwable t) {}

    super.stopped();
  }

  public void deactivated()
  {
    try
    {
      // Same teardown as stopped(): a failure is ignored so super.deactivated() always runs.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
      {
        session.disconnect();
      }
      session = null;
    }
    catch (Throwable t) {}

    super.deactivated();
  }

////////////////////////////////////////////////////////////////
// Session Management
////////////////////////////////////////////////////////////////

  BFoxSession openFoxSession(FoxSessionSupport sessionSupport, BNiagaraStation station)
  {
    // A cached session that is still connected is returned as is; a stale one is disconnected
    // first so a fresh connection replaces it.
    if (session != null)
    {
      if (session.isConnected()) return session;
      session.disconnect();
    }

    // first try to use the local fwSession
    try
    {
      // fwConnect is tried first; only if it throws does the code fall back to connect. The caller
      // in NiagaraImportLearn treats a null result as no discovery.
      session = sessionSupport.fwConnect(station);
    }
    catch (Exception e)
    {
      // local fwSession failed, try the traditional session
      session = null;
      session = sessionSupport.connect(station);
    }
    return session;
  }

  /**
   * Package-private so the learn class reaches it only through openFoxSession; it stays null until
   * the first discovery and after teardown.
   */
  BFoxSession session;

}

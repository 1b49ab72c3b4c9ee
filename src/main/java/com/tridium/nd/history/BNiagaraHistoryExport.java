/*
 * Pushes one local history to a remote station. Execute actions are queued onto the station's
 * worker. doExecute engages the client connection and makes the remote history match the local
 * config, creating or reconfiguring it through BArchiveChannel. It then appends only the local
 * records newer than the remote last timestamp through the history channel. After a successful
 * engage the connection is released in finally, and the run's outcome is set through executeOk or
 * executeFail.
 */
package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * History Export implementation for NiagaraDriver (ND)
 *
 */
public class BNiagaraHistoryExport 
  extends BHistoryExport
  implements BFoxClientConnection.Interest
{

/*-
class BNiagaraHistoryExport
  extends BHistoryExport
{

 properties
  {
  }

}
-*/

  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Actions run on the station's worker instead of the calling thread. With no device nothing is
    // queued, and null is returned either way, so callers get no future to wait on.
    BNiagaraStation dev = (BNiagaraStation)getDevice();
    if (dev != null)
    {
      dev.getWorker().postAsync(new Invocation(this, action, arg, cx));
    }
    return null;
  }
  
  public boolean isUnoperational()
  {
    return (isFatalFault() || isDisabled());
  }

  /**
   * Execute export.
   */
  public void doExecute()
  {
    executeInProgress();
    BNiagaraHistoryDeviceExt devicelet = (BNiagaraHistoryDeviceExt)getDeviceExt();
    try
    {
      // If the engage throws, the catch releases any engagement that did take hold, so the
      // connection is not held by this export.
      devicelet.getClientConnection().engageNoRetry(this);
    }
    catch(Exception e)
    {
      executeFail(e);
      if (devicelet.getClientConnection().isEngaged(this))
      {
        devicelet.getClientConnection().disengage(this);
      }
      return;
    }

    try
    {
      // A null history id fails the run without a message; the finally block still disengages.
      if (getHistoryId().isNull())
      {
        executeFail();
        return;        
      }

      BHistoryId id;
      BIHistory his;
      BHistorySummary summary;
      // get service, local db and channels, we reject if the db is null

      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = service.getDatabase();
      if (db == null) { executeFail(); return; }
      BArchiveChannel ca = devicelet.getClientArchiveChannel();
      BHistoryChannel ch = devicelet.getClientHistoryChannel();

      // lookup local history
      id = getHistoryId().fromShorthand(Sys.getStation().getStationName());
      his = db.resolveHistory(id);

      // check remote summary info
      summary = ch.getSummary(id);
      // A null summary means the remote station has no such history yet, so it is created rather
      // than reconfigured.
      if (summary == null)
      {
        ca.createHistory(his.getConfig());
      }
      else
      {
        ca.updateConfig(his.getConfig());
      }

      // now do sync
      BAbsTime since = null;
      // Example: a remote last timestamp of 10:00:00.000 gives since 10:00:00.001, so the record
      // already stored remotely is not sent again. With no summary or a null timestamp, since
      // stays null and the whole local history is sent.
      if (summary != null)
      {        
        since = summary.getLastTimestamp();
        if (since.isNull())
        {
          since = null;
        }
        else
        {
          since = since.add(BRelTime.make(1));
        }

      }
      ch.append(id, his.timeQuery(since, null).cursor());

      executeOk();
      return;
    }
    catch(Exception e)
    {
      executeFail(e);
      return;
    }
    finally
    {
      devicelet.getClientConnection().disengage(this);
    }
  }
  
// BEGIN GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraHistoryExport.class);
// END GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!

}

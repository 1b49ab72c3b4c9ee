package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * History Import implementation for NiagaraDriver (ND)
 *
 */
public class BNiagaraHistoryImport 
  extends BHistoryImport
  implements BFoxClientConnection.Interest
{

/*-
class BNiagaraHistoryImport
  extends BHistoryImport
{

  properties
  {
  }

}
-*/

  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // always process syncHistoryPoll directly inline
    if (action == execute && 
        cx == syncHistoryPoll)
    {
      // syncHistoryPoll runs on the caller's thread, so the import has finished when this returns;
      // all other calls go to the station worker.
      doExecute();
      return null;
    }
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
   * Execute action does work.
   */
  public void doExecute()
  {
    boolean abort = false;

    // Prevent re-entrant execute.
    synchronized(syncObj)
    {
      // Only one execute runs at a time; a second call returns at once instead of waiting.
      if (executeInProgress) abort = true;
      else executeInProgress = true;
    }
    if (abort)
    {
      // An aborted call would otherwise leave the descriptor pending, so it is set back to idle.
      if (getState() == BDescriptorState.pending)
      {
        setState(BDescriptorState.idle);
      }
      return;
    }

    try
    {
      // This calls the inherited executeInProgress() method, not the boolean field of the same
      // name.
      executeInProgress();
      
      BNiagaraHistoryDeviceExt devicelet = (BNiagaraHistoryDeviceExt)getDeviceExt();
      
      try
      {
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
        importHistories(devicelet);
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
    finally
    {
      synchronized(syncObj)
      {
        // Cleared in finally so an exception or early return cannot block every later execute.
        executeInProgress = false;
      }
    }
  }


  /**
   * Imports the history that historyId names, or fails the run.
   */
  void importHistories(BNiagaraHistoryDeviceExt devicelet)
    throws Exception
  {
    // fail if we don't have a history id
    if (getHistoryId().isNull())
    {
      executeFail("History id is null.");
      return;        
    }

    BHistoryId id;
    // get service, local db and channel, we reject if the db is null

    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    if (db == null) 
    { 
      executeFail("Local history database not available."); 
      return; 
    }
    BHistoryChannel ch = devicelet.getClientHistoryChannel();

    // resolve the history id and import that history
    id = getHistoryId().fromShorthand(getDevice().getName());
    importHistory(db, ch, id);
    executeOk();
  }

  /**
   * Creates or reconfigures the local history from the remote one and appends
   * the remote records after the last local one.
   */
  void importHistory(BHistoryDatabase db, BHistoryChannel ch, BHistoryId id)
    throws Exception
  {
    BHistoryConfig config;
    // The local history is created or reconfigured from the remote config on every run.
    config = makeLocalConfig(ch.getConfig(id));

    // The import should create a local history if one doesn't exist.
    if (!db.exists(id)) { db.createHistory(config); }
    else { db.reconfigureHistory(config); }

    // Now do sync
    BIHistory his = db.getHistory(id);
    BAbsTime lastTimestamp = his.getLastTimestamp();
    // Query from 1 ms after the last local record so that record is not appended again.
    BAbsTime since = lastTimestamp.add(BRelTime.make(1));
    boolean subscribed = false;
    // The remote query is marked subscribed only when on-demand polling is enabled and the
    // subscription count is positive.
    if (this.getOnDemandPollEnabled() && 
        this.updateHistorySubscriptionCount(0) > 0) {
      subscribed = true;
    }
    Cursor c = ch.timeQuery(id, since, null, subscribed);

    while (c.next())
    {
      BHistoryRecord rec = (BHistoryRecord)c.get();
      his.append(rec);
    }
  }

  /**
   * Lock for executeInProgress; it is set in initFields, called from the constructor.
   */
  Object syncObj;
  

// BEGIN GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraHistoryImport.class);
// END GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!

  boolean executeInProgress;

  /**
   * Create a new instance
   */     
  public BNiagaraHistoryImport() 
  {
    super();

    this.initFields();
  }

  /**
   * Initialize class fields
   */  
  private final void initFields()
  {
    this.syncObj = new Object();
    this.executeInProgress = false;
  }
  
}

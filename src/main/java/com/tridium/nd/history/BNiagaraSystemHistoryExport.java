package com.tridium.nd.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.fox.BHistoryChannel;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraSystemHistoryExport exports the local histories matching
 * its system tag patterns to another station.
 *
 */
public class BNiagaraSystemHistoryExport 
  extends BNiagaraHistoryExport
{

/*-
class BNiagaraSystemHistoryExport
  extends BNiagaraHistoryExport
{

  properties
  {
    systemTagPatterns: BString
    default = ""
  }

  overrides
  {
   historyId
   {
    flags = hidden
   }
  }

}
-*/

// BEGIN GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraSystemHistoryExport.class);
// END GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!

  /**
   * Slot for the <code>historyId</code> property.
   */
  public static final Property historyId = newProperty(7, BHistoryId.NULL, null);

  /**
   * Slot for the <code>systemTagPatterns</code> property.
   */
  public static final Property systemTagPatterns = newProperty(0, "" , null);

  /**
   * Get the current system tag query expressions for export.
   * We must be linked to a local history database to resolve historys from pattern.
   */
  public String getSystemTagPatterns() {
    return getString(systemTagPatterns);
  }

  /**
   * Set the system tag pattern to construct a query for all matching histories that will be exported
   * We must be linked to a local history database to resolve historys from pattern.
   */
  public void setSystemTagPatterns(String strValue) {
    setString(systemTagPatterns, strValue, null);
  }  

  /**
   * This class has its own hidden historyId slot, since the exported histories come from
   * systemTagPatterns rather than from one id.
   */
  public BHistoryId getHistoryId() {
    return (BHistoryId) get(historyId);
  }
  
  public void setHistoryId(BHistoryId id) {
    set(historyId, id, null);
  }
  
  /**
   * {@inheritDoc}
   */
  public void doExecute()
  {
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
      String patterns = getSystemTagPatterns();
      // A null or empty pattern string fails the run before any history is looked up.
      if (patterns == null || patterns.length() < 1) {
        executeFail("System Tag Patterns is null.");
        return;
      }

      BHistoryId id;
      BIHistory his;
      BHistorySummary summary;
      // get service, local db and channels, we reject if the db is not local

      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = service.getDatabase();
      // Pattern lookup needs BLocalHistoryDatabase.getConfigs, so any other database type fails
      // the run.
      if (!(db instanceof BLocalHistoryDatabase)) { 
        executeFail("Local history database not available."); 
        return; 
      }
      BHistoryConfig[] configs = ((BLocalHistoryDatabase)db).getConfigs(patterns);
      // No match is a failure rather than an empty success.
      if (configs == null || configs.length < 1) {
        executeFail("No matching histories found for System Tag Patterns provided.");
        return;
      }
      
      BArchiveChannel ca = devicelet.getClientArchiveChannel();
      BHistoryChannel ch = devicelet.getClientHistoryChannel();

      int len = configs.length;
      // One run covers every match; an exception from any history fails the whole run, and
      // histories already appended on the remote stay there.
      for (int i = 0; i < len; i++) {
        // Config ids are used as they stand, without the shorthand expansion the single-history
        // export applies.
        id = configs[i].getId();
        // lookup local history
        his = db.resolveHistory(id);

        // check remote summary info
        summary = ch.getSummary(id);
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
        if (summary != null)
        {        
          since = summary.getLastTimestamp();
          if (since.isNull())
          {
            since = null;
          }
          else
          {
            // As in the single export, sending starts 1 ms after the remote's last record, or from
            // the first record when the remote history is empty.
            since = since.add(BRelTime.make(1));
          }

        }
        ch.append(id, his.timeQuery(since, null).cursor());
      }
      executeOk();
    }
    catch(Exception e)
    {
      executeFail(e);
    }
    finally
    {
      // The interest is released once, after all histories, whether the run succeeded or failed.
      devicelet.getClientConnection().disengage(this);
    }
  }

}

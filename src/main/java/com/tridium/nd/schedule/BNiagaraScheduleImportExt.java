/*
 * Pulls a supervisor schedule from a remote station into the local subordinate. doExecute sends an
 * "import" request with the supervisor id and the version of the local schedule. If the reply
 * carries a schedule, doExecute imports it. Status is set through executeInProgress, executeOk and
 * executeFail, and the engaged connection is always disengaged. postExecute runs the import on the
 * station's worker thread.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraScheduleImportExt implements client side of 
 * Niagara schedule export/import between two Niagara stations.
 */
public class BNiagaraScheduleImportExt extends BScheduleImportExt
  implements BFoxClientConnection.Interest
{

  /**
   * Do the actual fox based schedule import.
   */
  public void doExecute()
  {
    BNiagaraScheduleDeviceExt devicelet = (BNiagaraScheduleDeviceExt)getDeviceExt();
    BFoxClientConnection conn = null;
    BScheduleChannel     ch = null;
    
    executeInProgress();
    
    try
    {
      ch = devicelet.getClientChannel();
      conn = devicelet.openConnection(this);
    
      FoxRequest req = new FoxRequest("schedule", "import");
      
      BNiagaraScheduleDeviceExt.setSupervisorId(req, getSupervisorId());      
      // The version is BAbsTime.NULL when there is no local subordinate. The remote side passes it
      // to processImport, which decides whether to return a schedule.
      BNiagaraScheduleDeviceExt.setSubordinateVersion(req, BNiagaraScheduleDeviceExt.getVersionOf(getSubordinate()));

      FoxResponse res = devicelet.send(req);

      BAbstractSchedule ret = BNiagaraScheduleDeviceExt.getSupervisor(res);

      // A null result means the reply had no "supervisor" blob. The local schedule is left
      // unchanged and the import still ends as ok.
      if (ret != null)
        importSupervisor(ret);

      executeOk();
    }
    catch(Exception x)
    {
      executeFail(x);
    }
    finally
    {
      // conn is non-null only when the connection was engaged, so it is released exactly once
      // here.
      if (conn != null)
        conn.disengage(this);
    }      
  }
  
  /**
   * Post the BValue action to our station's worker thread
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    BNiagaraStation station = (BNiagaraStation)getDevice();
    if (station!=null)
      station.getWorker().postAsync(new Invocation(this, action, arg, cx));
    return null;
  } 

  /**
   * A disabled extension or one in fatal fault counts as unoperational.
   */
  public boolean isUnoperational()
  {
    return isDisabled() || isFatalFault();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleImportExt.class);

}

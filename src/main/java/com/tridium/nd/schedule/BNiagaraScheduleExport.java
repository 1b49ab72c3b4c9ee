/*
 * Pushes the local supervisor schedule to a remote station. doExecute marks the export in
 * progress, engages the client connection, and sends an "export" request carrying the exportable
 * schedule and the supervisor id. It then records the subordinate version from the response and
 * marks the export ok, or failed on any exception. It disengages the connection at the end in
 * every case. postExecute queues execution on the station's worker thread instead of running it on
 * the caller's thread.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraScheduleExport implements client side of 
 * the Niagara schedule export communication between two Niagara stations.
 */
public class BNiagaraScheduleExport extends BScheduleExport
  implements BFoxClientConnection.Interest
{
  
  public BNiagaraScheduleExport() {}
  
  public BNiagaraScheduleExport(String sid)
  {
    setSupervisorId(sid);
  }

  /**
   * Execute the fox based transfer
   */
  public void doExecute()
  {
    // The device extension must be a BNiagaraScheduleDeviceExt, or the cast throws before
    // execution starts.
    BNiagaraScheduleDeviceExt devicelet = (BNiagaraScheduleDeviceExt)getDeviceExt();
    BFoxClientConnection conn = null;
    BScheduleChannel     ch = null;
    
    executeInProgress();
    
    try
    {
      ch = devicelet.getClientChannel();
      conn = devicelet.openConnection(this);
    
      // Handled on the remote side by BScheduleChannel's "export" branch, which requires admin
      // write on the matching import extension before calling processExport.
      FoxRequest req = new FoxRequest("schedule", "export");
      
      BAbstractSchedule sup = getSupervisor();

      BNiagaraScheduleDeviceExt.setSupervisor(req, getExportableSchedule());      
      BNiagaraScheduleDeviceExt.getVersionOf(sup);
      BNiagaraScheduleDeviceExt.setSupervisorId(req, getSupervisorId());

      FoxResponse res = devicelet.send(req);
      
      // Stores the version returned by the remote processExport. If the response has no version,
      // BAbsTime.NULL is stored.
      setSubordinateVersion(BNiagaraScheduleDeviceExt.getSubordinateVersion(res));

      executeOk();
    }
    catch(Exception x)
    {
      executeFail(x);
    }
    finally
    {
      // conn is set only after openConnection succeeds, so disengage runs only for a connection
      // that this export actually engaged.
      if (conn != null)
        conn.disengage(this);
    }      
  }
  
  public boolean isUnoperational()
  {
    // A disabled extension or one in fatal fault counts as unoperational.
    return isDisabled() || isFatalFault();
  }

  /**
   * Post the BValue action to our station's worker thread
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    BNiagaraStation station = (BNiagaraStation)getDevice();
    // When the device is not a station, nothing is queued. Null is returned in both cases, so the
    // invoker gets no future to wait on.
    if (station!=null)
      station.getWorker().postAsync(new Invocation(this, action, arg, cx));
    return null;
  } 

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleExport.class);

}

/*
 * Handles fox requests that arrive on the "schedule" channel. process looks up the schedules
 * extension of the station that owns the connection and dispatches on the command. "export" checks
 * admin write on the matching import extension and returns the subordinate version. "import"
 * checks admin read on the resolved schedule and may return it. "learn" returns the schedule
 * table. Any other command raises InvalidCommandException. Permission failures are rethrown
 * without logging, and other errors are logged and rethrown.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ScheduleChannel handles routing of schedule requests.
 */
public class BScheduleChannel
  extends BFoxChannel
{

  public BScheduleChannel()       { super("schedule"); }
  
  public final BNiagaraScheduleDeviceExt getDeviceExt()
  {
    try
    {
      // Assumes the connection's parent is a BNiagaraStation. Any failure is printed and null is
      // returned.
      return ((BNiagaraStation)getConnection().getParent()).getSchedules(); 
    }
    catch(Exception e)
    {
      e.printStackTrace(System.err);
      return null;
    }
  }
  
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    try
    {
      BNiagaraScheduleDeviceExt  dvt = getDeviceExt();
      FoxResponse res = new FoxResponse(req);
      String command  = req.command;

      if (command.equals("export"))
      {
        String supId = BNiagaraScheduleDeviceExt.getSupervisorId(req);
      
        // The import extension registered under the sender's supervisor id supplies the
        // permissions checked for an export.
        BScheduleImportExt ext = dvt.getExtForSupervisorId(supId); 
      
        BPermissions p = getPermissionsFor(ext);
        
        if (!p.hasAdminWrite())
          throw new PermissionException("User does not have permission to export schedule");
        
        // processExport receives the schedule decoded from the request. The version it returns
        // goes back under "supervisorVersion" and is stored by the sending export.
        BAbsTime ver = dvt.processExport(supId, BNiagaraScheduleDeviceExt.getSupervisor(req));
        
        BNiagaraScheduleDeviceExt.setSubordinateVersion(res, ver);      
      }
      else if (command.equals("import"))
      {
        String id = BNiagaraScheduleDeviceExt.getSupervisorId(req);
      
        // The supervisor id is parsed as an ord and resolved relative to the device extension. The
        // permissions are those on the resolved object.
        BPermissions p = getPermissionsFor(BOrd.make(id).resolve(dvt).get());
      
        if (!p.hasAdminRead())
          throw new PermissionException("User does not have permission to import schedule");
                
        // The requester's subordinate version is decoded from the request, or BAbsTime.NULL when
        // the request has none.
        BAbstractSchedule sch = dvt.processImport(id, BNiagaraScheduleDeviceExt.getSubordinateVersion(req));
      
        // When processImport returns null, the response has no "supervisor" blob, and the
        // requester's getSupervisor yields null.
        if (sch != null)
          BNiagaraScheduleDeviceExt.setSupervisor(res, sch);      
      }
      else if (command.equals("learn"))
      {
        BITable table = getDeviceExt().processLearn();
      
        // Writes the table as the "table" blob that decodeTable reads in discover.
        BNiagaraScheduleDeviceExt.encode(res, table);      
      }
      else throw new InvalidCommandException(command);    

      return res;
    }
    catch(PermissionException pe) { throw pe; }  //rethrown without logging
    catch(Exception x)
    {
      // The log entry includes the extension's path only when the extension lookup succeeds.
      BNiagaraScheduleDeviceExt s = getDeviceExt();
      if (s != null)
        BNiagaraScheduleDeviceExt.log.error("Error receiving msg: " + s.toPathString(), x);
      throw x;
    }
  }    

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleChannel.class);

}

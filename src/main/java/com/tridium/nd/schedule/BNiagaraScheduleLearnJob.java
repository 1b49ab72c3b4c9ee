/*
 * A job that lists the schedules on a station. The table comes either from a BQL query run through
 * a session or from the device extension's discover fox request. Each row becomes a
 * BNiagaraScheduleLearnResult child holding the supervisor id and the type. Progress moves through
 * 25, 75 and 100 percent, and cancellation is checked once, after the table has been fetched.
 */
package com.tridium.nd.schedule;

import com.tridium.collection.BEmptyTable;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job implementation for discovering a list 
 * of each of the schedules on a station.
 */
public class BNiagaraScheduleLearnJob extends BJob
{

  public BNiagaraScheduleLearnJob() 
  { 
    init();
  }
  
  public BNiagaraScheduleLearnJob(BNiagaraScheduleDeviceExt schedules) 
  { 
    // init clears session, so this constructor leaves the session null and doRun takes the
    // discover path.
    init();
    this.schedules = schedules;  
  }

  public BNiagaraScheduleLearnJob(BSession session) 
  { 
    init();
    // With a session set, doRun queries through the session and never touches schedules.
    this.session = session;
  }
  
  public void doRun(Context cx)
  {
    // Resets the flag so that a cancel from an earlier run does not stop this one.
    canceled = false;
    
    progress(25);
    
    try
    {
      BITable t = null;
      
      if (session != null)
      {
        // The column order name, slotPathOrd, type fixes the indices used below: 0 for name, 1 for
        // id and 2 for type.
        String query = "station:|slot:/|bql: select name,slotPathOrd,type from schedule:AbstractSchedule stop";
        BOrd o = BOrd.make(query);
        t = (BITable)o.get(session); 
      }
      else
      {  
        t = schedules.discover();
      }

      // A cancel that arrives while the table is being fetched takes effect here, before any
      // results are added.
      if (canceled)
      {
        canceled();
        return;
      }
      
      progress(75);
    
      // An empty-table result adds no children and still ends in success.
      if (!(t instanceof BEmptyTable)) 
      {
        ColumnList columns = t.getColumns();
        
        // The id comes from column 1. For a row (A, B, C), the result gets supervisorId B and
        // typeStr C and is added under the name A followed by '?'.
        Column id = columns.get(1);
        Column name = columns.get(0);
        Column typ  = columns.get(2);
  
        TableCursor c = (TableCursor)t.cursor();
    
        while(c.next())
        {
          BNiagaraScheduleLearnResult lr = new BNiagaraScheduleLearnResult();
          lr.setSupervisorId(c.getString(id));      
          lr.setTypeStr(c.getString(typ));      
      
          // The child name is the name cell with a question mark appended.
          add(c.getString(name) + '?', lr);    
        }
      }    
    
      progress(100);
    
      success();
    }
    catch(Exception x)
    {
      failed(x);
    }
  }
  
  public void doCancel(Context cx) 
  {
     // Only sets the flag. doRun notices it at its single check after the table is fetched.
     canceled = true;
  }
  
////////////////////////////////////////////////////////////////
// Privates
//////////////////////////////////////////////////////////////// 
private void init()
{
  canceled = false;
  
  session = null;
}

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////
      
   private boolean canceled;
   private BNiagaraScheduleDeviceExt schedules;
   private BSession session;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnJob.class);
}

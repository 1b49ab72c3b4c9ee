package com.tridium.nd.alarm;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.AlarmRecordQueueItem;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.InitJob;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

/**
 * AlarmWorker is responsible for sending outbound alarms
 * to an external Alarm Database.  The AlarmWorker attempts
 * to upload alarms via the client connection.  When it is
 * successful at the sending of alarms, it returns itself
 * to a dormant state.
 */
public class AlarmWorker implements Runnable, ICoalesceable
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Construct.
   */
  AlarmWorker(BNiagaraAlarmDeviceExt ext, Queue workQueue)
  {
    initAlive();
    this.ext            = ext;
    this.workQueue      = workQueue;
    this.station        = (BNiagaraStation) ext.getDevice();    
  }

  
////////////////////////////////////////////////////////////////
// Worker methods
////////////////////////////////////////////////////////////////
  
  /**
   * Start the alarm worker.
   */
  public void start()
  {
    // isAlive must be true before registering, or run() would exit at once.
    isAlive = true;
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if (net != null)
      net.getWorkers().register(this, WORKER_SLEEP);
  }
  
  /**
   * Stop the alarm worker.
   */
  public void kill() {  kill(""); }
  public void kill(String reason)
  {
    // Clearing isAlive ends run() at the next loop check; a batch already being sent still
    // completes.
    isAlive = false;    
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if (net != null)
      net.getWorkers().unregister(this);
    String str = "stopped (" +  reason + ")";
    ext.setWorkerState(str);
    if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(str);
  }
  
  /**
   * Return true if the worker is running.  False otherwise.
   */
  public boolean isRunning() { return isAlive; }
  
  public void run()
  {
    while (isAlive)
    {
      ext.setWorkerState("waiting for alarms...");
      
      // Peek leaves the item queued, so an empty queue ends run() without touching it; items are
      // only dequeued after the connection is engaged.
      Object obj = workQueue.peek();
      try
      {
        // empty queue - implies that all alarms were sent
        if (obj == null) break;

        try
        {                     
          // workqueue contains something to send -> open the connection
          ext.setWorkerState("waiting for connection...");
          if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("waiting for connection...");
          try 
          { 
            // If engaging fails, the loop is left with the queue untouched; the finally block
            // still runs before run() returns.
            getConnection().engageNoRetry(ext, getConnection().getRetryPeriod().getMillis(), true);
          }
          catch (Exception e) { e.printStackTrace();  break; }
      
          // read all available jobs from the workqueue
          while (workQueue.size() > 0)
          {
            obj = workQueue.dequeue();

            // workjob == InitJob -> execute the initjob
            if (obj instanceof InitJob)
            {
              ext.setWorkerState("executing init (" + obj.getClass() + ") job...");
              if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("executing init (" + obj.getClass() + ") job...");
              ((InitJob)obj).execute();
            }

            // workjob  == new/update alarm -> create contiguous of alarms, then send
            else if (obj instanceof AlarmRecordQueueItem)
            {
              // create the new array
              BAlarmRecord alarm = ((AlarmRecordQueueItem)obj).record;              
              // Typed BAlarmRecord, so trim() yields an array castable to BAlarmRecord[].
              Array alarms = new Array(BAlarmRecord.class);
              // The uuids are used only for the duplicate check below.
              Array uuids = new Array(BUuid.class);
              
              alarms.add(alarm);
              uuids.add(alarm.getUuid());
                                        
              ext.setWorkerState("batching alarms of type '" + alarm.getAckState() + '\'');
              if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("batching alarms of type '" + alarm.getAckState() + '\'');
     
              // loop through the queue, but only pick Alarm Records of
              // the one type
              while (isNextAlarmOfType(workQueue, alarm))
              {
                BAlarmRecord rec = ((AlarmRecordQueueItem)workQueue.dequeue()).record;
                BAlarmService svc = (BAlarmService)Sys.getService(BAlarmService.TYPE);
                
                /*
                 * Don't send multiple occurrences of the same alarm
                 * if coalescing is configured.  The "coalesce alarms"
                 * setting of the alarm service is evaluated at send time.
                 */
                if (!uuids.contains(rec.getUuid()) || !svc.getCoalesceAlarms())
                {
                  alarms.add(rec);
                  uuids.add(rec.getUuid());
                }
              }

              // send the alarm            
              ext.setWorkerState("sending alarms...");
              if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("sending " + alarms.size() + " alarms...");
               
              // if it is pending Ack, then go ahead and Ack it
              if (alarm.getAckState() == BAckState.ackPending)
                this.getAlarmChannel().ackAlarms( (BAlarmRecord[]) alarms.trim() );              
              
              // if this is in our Source ord scope, then just send Alarm updates
              else if ( ( (BAlarmRecord)alarms.get(0) ).getSource().
                get( ((BAlarmRecord)alarms.get(0)).getSource().size()-1 ).toString().
                equals( this.getAlarmChannel().getDeviceExt().getSlotPath().toString() ) )
                this.sendAlarmUpdates( (BAlarmRecord[]) alarms.trim() );
              
              //otherwise, send new alarms
              else
                getAlarmChannel().newAlarms( (BAlarmRecord[]) alarms.trim() );
            }
  
          } // while there are workjobs to execute
      
        }
        
        catch (Exception e) 
        { 
          e.printStackTrace();
          
          ext.setLastSendFailureCause("Cannot send Alarms " + e);
          ext.setLastSendFailureTime(BAbsTime.now());
          
          if (BNiagaraAlarmDeviceExt.logger.isTraceOn())
            BNiagaraAlarmDeviceExt.logger.trace("Cannot send Alarms: " + e.getMessage());
          
          /* 
           * There was an error, so clear out the queue,
           * put the alarm back, and some InitJobs, to resync with the
           * external alarm database.  Then wait for a little bit before
           * trying to send again.
           */
          workQueue.clear();
          // obj is the item last taken from the queue, so a batch that fails mid-way re-queues
          // only its first record; the init jobs below resend the rest. Anything else still queued
          // is dropped.
          workQueue.enqueue(obj);
          // Both init jobs resync from the last successful send time, recorded before this
          // failure.
          workQueue.enqueue(ext.new InitNewAlarms(ext.getLastSendTime()));
          workQueue.enqueue(ext.new InitAlarmUpdates(ext.getLastSendTime()));
          workQueue.enqueue(ext.new InitAckPending());
          
          // An interrupt here is caught by the outer handler, and the loop runs again while
          // isAlive is true.
          Thread.sleep(1000);   // wait for a bit before trying to reconnect
        }
        
        finally
        {
          ext.setWorkerState("disengaging...");
          // Disengage while engaged, also when the extension was stopped meanwhile.
          if (getConnection().isEngaged(ext))
            getConnection().disengage(ext);
          ext.setWorkerState("disengaged");
          if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("disengaged" + '\n');
        }
      } 
      catch (InterruptedException e) { e.printStackTrace(); } 
      catch (Throwable e) { e.printStackTrace(); }
    }
  }
  
  /**
   * Returns true if the next alarm in the work queue has the
   * ack state of the given one and is sent the same way (update or new).
   */
  boolean isNextAlarmOfType(Queue q, BAlarmRecord alarm)
  {
    Object obj = q.peek();
    if (obj == null) return false;
    // A non-record item, such as an InitJob, ends the current batch.
    if (!(obj instanceof AlarmRecordQueueItem)) return false;

    boolean sameType = false;
    BAlarmRecord rec = ((AlarmRecordQueueItem)obj).record;
    if (rec.getAckState() == alarm.getAckState() && isFromStation(rec) == isFromStation(alarm))
     sameType = true;
    
    return sameType;
  }

  /** True when the record's last source ord is the ext, i.e. the alarm came from the station. */
  private boolean isFromStation(BAlarmRecord r)
  {
    BOrdList src = r.getSource();
    return src.size() > 0 && src.get(src.size()-1).toString().equals(ext.getSlotPath().toString());
  }

  /*
   * Send Alarm Updates
   */
  private final void sendAlarmUpdates(BAlarmRecord[] alarms)
    throws Exception
  {
      for (int i = 0; i < alarms.length; i++)
      {
        BAlarmRecord alarm = alarms[i];
        
        // remove last ord segment, which is the Local Alarm Device's ord
        BOrdList src = alarm.getSource();        
        // This changes the record in place, dropping its last source segment before the update is
        // sent.
        src = BOrdList.remove(src, src.size()-1);
        alarm.setSource(src);
        
        // strip the leading address|fox:port| segment from the hyperlink ord
        BObject hyperlink = alarm.getAlarmData().get("hyperlinkOrd");
        if (hyperlink != null) 
        {
          BNiagaraStation station = (BNiagaraStation)getAlarmChannel().getDeviceExt().getParent();
          // For example, with fox port 1911 and foxs off, the result is the station address string
          // followed by "|fox:1911|".
          String toRemove = makeStationSessionOrdSegment(station);
          // The hyperlink is changed only when it starts with exactly this prefix; any other
          // hyperlink is sent unchanged.
          if (hyperlink.toString().startsWith(toRemove))
          {
            String newHyperlink = hyperlink.toString().substring(toRemove.length());
            alarm.setAlarmData(
              BFacets.make(alarm.getAlarmData(), "hyperlinkOrd", BString.make(newHyperlink)));
          }
        }
      }        
      
      getAlarmChannel().updateAlarms(alarms);
  }
  
  /**
   * Get the Alarm Channel.
   */
  private final BAlarmChannel getAlarmChannel()
    throws Exception
  {
    return (BAlarmChannel)(getConnection().getChannels().
      get("alarm", BAlarmChannel.TYPE));
  }
  
  static final String makeStationSessionOrdSegment(BNiagaraStation station)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(station.getAddress().toString());
    buff.append("|fox");
    // With foxs enabled the scheme becomes "foxs", so links built for either scheme match.
    if (station.getClientConnection().getUseFoxs())
      buff.append("s");
    buff.append(":"); 
    buff.append(station.getFoxPort());
    buff.append("|");
    return buff.toString();
  }

  /**
   * Get the Fox client connection of the station.
   */
  private final BFoxClientConnection getConnection()
    throws Exception
  {
    return station.getClientConnection();
  }

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////
  
  /**
   * Returns a short string representation of this object.
   */
  public String toString() 
  { 
    // This falls back to the default form if the station name cannot be read.
    try { return station.getName() + ":Alarm Worker"; }
    catch (Exception e) { return super.toString(); }
  }

  /**
   * Returns this object's coalesce key, which is
   * this object itself.
   */
  public Object getCoalesceKey() { return this; }
  
  /**
   * Return next ICoalesceable to process.
   */
  public ICoalesceable coalesce(ICoalesceable c) { return c; }

////////////////////////////////////////////////////////////////
// Members variables
////////////////////////////////////////////////////////////////

  private Queue workQueue;
  private BNiagaraAlarmDeviceExt ext;
  private BNiagaraStation station;
  private volatile boolean isAlive;
  
///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////
  
  public static int WORKER_SLEEP = 1 * 1000;
  
///////////////////////////////////////////////////////////////
// Init
///////////////////////////////////////////////////////////////
  
  private final void initAlive() { isAlive = false; }
  
}

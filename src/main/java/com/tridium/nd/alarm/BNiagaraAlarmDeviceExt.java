package com.tridium.nd.alarm;

import com.tridium.alarm.BIUpdatableAlarmSource;
import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.driver.BDevice;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

public class BNiagaraAlarmDeviceExt
  extends BAlarmDeviceExt
  implements BINiagaraDeviceExt, BFoxClientConnection.Interest, BIUpdatableAlarmSource
{

  private final void initFields()
  {
    workQueue = new CoalesceQueue();
    // Starting as stale makes the first updateStatus treat any status as a change, so the worker
    // is started, or killed if the device is disabled.
    oldStatus = BStatus.stale;
  }

  public BNiagaraAlarmDeviceExt()
  {
    initFields();
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public final static Property alarmClass = newProperty(0,
    "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:DeviceExtAlarmClassFE")));

  public String getAlarmClass() { return getString(alarmClass); }

  public void setAlarmClass(String v) { setString(alarmClass, v, null); }


  public final static Property sourceName = newProperty(0,
    new BTextCustomizer(BTextOp.prepend,
          BFormat.make("%parent.parent.displayName%:")), null);

  public BTextCustomizer getSourceName() { return (BTextCustomizer)get(sourceName); }

  public void setSourceName(BTextCustomizer v) { set(sourceName, v, null); }


  public final static Property workerState = newProperty(Flags.READONLY | Flags.TRANSIENT,
    "", null);

  public String getWorkerState() { return getString(workerState); }

  public void setWorkerState(String v) { setString(workerState, v, null); }


  public final static Property lastSendTime = newProperty(Flags.READONLY | Flags.SUMMARY,
    BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));

  public BAbsTime getLastSendTime() { return (BAbsTime)get(lastSendTime); }

  public void setLastSendTime(BAbsTime v) { set(lastSendTime, v, null); }


  public final static Property lastReceivedTime = newProperty(Flags.READONLY | Flags.SUMMARY,
    BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));

  public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }

  public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }


  public final static Property lastSendFailureTime = newProperty(Flags.READONLY | Flags.SUMMARY,
    BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));

  public BAbsTime getLastSendFailureTime() { return (BAbsTime)get(lastSendFailureTime); }

  public void setLastSendFailureTime(BAbsTime v) { set(lastSendFailureTime, v, null); }


  public final static Property lastSendFailureCause = newProperty(Flags.READONLY,
    "", null);

  public String getLastSendFailureCause() { return getString(lastSendFailureCause); }

  public void setLastSendFailureCause(String v) { setString(lastSendFailureCause, v, null); }


////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public final static Action updateAlarm = newAction(Flags.HIDDEN,
    new BAlarmRecord(), null);

  public void updateAlarm(BAlarmRecord alarm) { invoke(updateAlarm, alarm, null); }


  public Type getType() { return TYPE; }

  /**
   * This method examines the status of the device upon which the extension
   * resides, and based on its new and old values, determines whether to
   * start/kill/initialize the AlarmWorker thread.  The following states
   * affect operation:
   *   disabled
   *   fault
   *   down
   * <p>
   * Leaving the down state results in a replay of missed alarms,
   * alarm updates and pending acknowledgements.
   */
  public void updateStatus()
  {
    BDevice device = getDevice();

    // Only the first matching branch below runs, so their order sets precedence: entering or
    // leaving disabled is handled before fault, and fault before down. A change out of stale
    // always lands in one of the first two branches.
    BStatus status = device.getStatus();

    // If the old status was stale/disabled, and the new status is not
    // disabled, then start the worker.
    if ((oldStatus.isStale() || oldStatus.isDisabled()) && !status.isDisabled())
    {
      initWorker(false);  // not replaying
    }

    // If we're transitioning into disabled state then kill the worker
    else if (!oldStatus.isDisabled() && status.isDisabled())
    {
      if (worker!=null)worker.kill("disabled");
    }

    // Running case
    // If we're leaving stale/fault, then start the worker
    else if ((oldStatus.isStale() || oldStatus.isFault()) && !status.isFault())
    {
      initWorker(false);  // not replaying
    }

    // If we're transitioning into fault, then kill the worker
    else if (!oldStatus.isFault() && status.isFault())
    {
      if (worker!=null)worker.kill("fault");
    }

    // We're about to get up and running
    else if ((oldStatus.isStale() || oldStatus.isDown()) && !status.isDown())
    {
      // Only this branch replays missed work from lastSendTime. Recovery from disabled or fault
      // goes through initWorker(false), which leaves the queue empty.
      initWorker(true);  // replaying
    }

    // Nothing to do when transitioning into down
    else if (!oldStatus.isDown() && status.isDown())
    {
    }

    // Finally, track the status change for next time through
    oldStatus = status;
  }

  /**
   * Before the station has started, stationStarted makes the first status check instead.
   */
  public void started()
    throws Exception
  {
    // If the station has been started, then this status refresh will do the
    // right thing, according to the current status (running or not)
    if (Sys.isStationStarted())
      updateStatus();
  }

  public void stationStarted()
    throws Exception
  {
    updateStatus();
  }

  /**
   * This method clears out the current queue contents and, if requested,
   * enqueues jobs that replay missed alarms, alarm updates and pending
   * acknowledgements.  Then it makes sure the worker is running.
   */
  private final void initWorker(boolean enqueueMissedAlarms)
  {
    // Clearing drops every unsent item. With replay, the three jobs below re-read what they need
    // from the alarm database, starting after lastSendTime.
    synchronized(workQueue)
    {
      // A replay that has not started yet covers all since lastSendTime already; clearing it would
      // drop the records queued behind it, and it would then queue them after newer ones.
      boolean replayPending = enqueueMissedAlarms && workQueue.peek() instanceof InitNewAlarms;

      // Make sure the record-keeping data structures are empty...
      if (!replayPending) workQueue.clear();

      if( enqueueMissedAlarms && !replayPending )
      {
        // The replay jobs are queued in this order: new alarms, then alarms with notes, then
        // pending acknowledgements.
        workQueue.enqueue(new InitNewAlarms(getLastSendTime()));
        workQueue.enqueue(new InitAlarmUpdates(getLastSendTime()));
        workQueue.enqueue(new InitAckPending());
      }
    }

    // create the AlarmWorker if there is none yet
    if (worker == null)
    {
      // stopped() sets worker to null, so the next start after a stop builds a new worker.
      // Otherwise the existing one is reused and started only if it is not running.
      worker = new AlarmWorker(this, workQueue);
    }

    // The worker could have just been created, or it
    // may already have been created before this time.
    if (!worker.isRunning())
      worker.start();
  }

  public void stopped()
  {
    // If the worker's running, then kill it.
    if (worker!=null)
    {
      worker.kill("ext stopped");
      worker=null;
    }
    // The next start checks the status afresh, as the first one does, and so builds a new worker.
    oldStatus = BStatus.stale;
  }

  /**
   * Handler for the updateAlarm action: enqueues the alarm to be sent.
   */
  public void doUpdateAlarm(BAlarmRecord alarm)
    throws Exception
  {
    // The checks below use oldStatus, the status recorded by the last updateStatus call, not a
    // fresh read of the device.
    if (logger.isTraceOn())
      logger.trace("BNiagaraAlarms.doUpdateAlarm: "
        + alarm.getTimestamp() + ' '
        + alarm.getAlarmClass() + ' '
        + alarm.getSource());

    // Don't send anything if the station is disabled or in fault.
    if (!(oldStatus.isDisabled() || oldStatus.isFault()))
    {
      // If we're in down, or we aren't connected, then the alarm will not
      // be sent.  Both of these states warrant a re-initialization of the
      // worker code.
      if (oldStatus.isDown() || !((BNiagaraStation) getDevice()).
          getClientConnection().isConnected())
        initWorker(true);  // replaying

      // initWorker clears the queue, so the record has to be enqueued after it; enqueued before,
      // the clear would drop it.
      workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
    }
  }

  /**
   * Clones the alarm parameter record, removes the last ord of its source
   * and the station session prefix of its hyperlinkOrd, then enqueues the
   * clone to be sent.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
    throws Exception
  {
    // First off, we must clone the record passed because keeping the original
    // and mucking with it could have unintended results.
    BAlarmRecord ackRequest = (BAlarmRecord)alarm.newCopy();
    if (logger.isTraceOn())
      logger.trace("BNiagaraAlarms.doAckAlarm: "
        + ackRequest.getTimestamp() + ' '
        + ackRequest.getAlarmClass() + ' '
        + ackRequest.getSource());

    // Second, we must chop off the last slot ORD of the source object and set
    // that in the record.
    BOrdList src = ackRequest.getSource();
    // Removes the last ord; a source of three ords keeps the first two. Only the copy changes,
    // never the caller's record.
    BOrdList newSrc = BOrdList.remove(src, src.size()-1);
    ackRequest.setSource(newSrc);

    // Third, re-write the hyperlinkOrd so that it no longer starts with
    // this station's session ord segment.
    BObject hyperlink = ackRequest.getAlarmData().get("hyperlinkOrd");

    if (hyperlink != null)
    {
      BNiagaraStation station = (BNiagaraStation)this.getParent();

      String toRemove = AlarmWorker.makeStationSessionOrdSegment(station);

      // The segment is removed only on an exact prefix match. With a 20 character segment, the
      // first 20 characters go; any other hyperlink is sent unchanged.
      if (hyperlink.toString().startsWith(toRemove))
      {
        // just strip it down and hope it's relative now.
        String newHyperlink = hyperlink.toString().substring(toRemove.length());

        ackRequest.setAlarmData(
          BFacets.make(ackRequest.getAlarmData(), "hyperlinkOrd", BString.make(newHyperlink)));
      }
    }

    // Don't send anything if the station is disabled or in fault.
    if (!(oldStatus.isDisabled() || oldStatus.isFault()))
    {
      // If we're in down, or we aren't connected, then the alarm will not
      // be sent.  Both of these states warrant a re-initialization of the
      // worker code.
      if (oldStatus.isDown() || !((BNiagaraStation) getDevice()).
          getClientConnection().isConnected())
        initWorker(true);  // replaying

      workQueue.enqueue(makeAlarmRecordQueueItem(ackRequest));
    }
    // Returns true even when the status is disabled or fault and nothing was enqueued.
    return BBoolean.make(true);
  }

  /**
   * Simple wrapper that checks the state of the extension before enqueueing
   * the record to be sent.
   */
  public void doRouteAlarm(BAlarmRecord record)
    throws Exception
  {
    // Don't send anything if the station is disabled or in fault.
    if (!(oldStatus.isDisabled() || oldStatus.isFault()))
    {
      // If we're in down, or we aren't connected, then the alarm will not
      // be sent.  Both of these states warrant a re-initialization of the
      // worker code.
      if (oldStatus.isDown() || !((BNiagaraStation) getDevice()).
          getClientConnection().isConnected())
        initWorker(true);  // replaying

      // Same ordering as doUpdateAlarm: the record is enqueued after any initWorker call, whose
      // clear would otherwise drop it.
      workQueue.enqueue(makeAlarmRecordQueueItem(record));
    }
  }

  public BStationRecipient[] getRegisteredStationRecipients()
  {
    try {
      Array recipients = new Array(BStationRecipient.class);
      doGetRegisteredRecipients(Sys.getService(BAlarmService.TYPE), recipients);
      return (BStationRecipient[]) recipients.trim();
    }
    catch (Exception err) {
      // Any exception while collecting yields an empty array, and InitNewAlarms then returns
      // without replaying.
      return new BStationRecipient[0];
    }
  }

  /**
   * Descends only into alarm class folders. Keeps station recipients whose remote station equals
   * this device's name, and none at all while there is no device.
   */
  private final void doGetRegisteredRecipients(BComponent obj, Array recipients)
  {
    BComponent[] children = obj.getChildComponents();
    for (int i=0; i<children.length; ++i) {
      if (children[i] instanceof BAlarmClassFolder) {
        this.doGetRegisteredRecipients(children[i], recipients);
      }
      else if (children[i] instanceof BStationRecipient) {
        if( getDevice() != null && ((BStationRecipient)children[i]).getRemoteStation().equals( getDevice().getName() ) )
          recipients.add(children[i]);
      }
    }
  }

  /**
   * This method is called when the FOX client connection is opened and is being monitored.
   */
  public void clientOpened() {}

  /**
   * This method is called when the FOX client connection is closed and is no longer monitored.
   */
  public void clientClosed() {}

  /**
   * This method is called when the FOX server connection is opened and is being monitored.
   */
  public void serverOpened() {}

  /**
   * This method is called when the FOX server connection is closed and is no longer monitored.
   */
  public void serverClosed() {}

  /**
   * Spy method to give major key pieces of information about the worker.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("NiagaraAlarmDeviceExt");
      out.prop("deviceStatus", ""+oldStatus);
      out.prop("queueSize", ""+workQueue.size());

      // Shows at most the first three queued items, and only their classes.
      int qSize = (workQueue.size() > 3)? 3 : workQueue.size();
      Object[] qArray = workQueue.toArray();

      for (int i=0; i<qSize; i++)
        out.prop("queueElem"+i, ""+qArray[i].getClass());

      if (worker == null)
        out.prop("worker", "null");
      else
        out.prop("worker", getWorkerState());
    out.endProps();

    super.spy(out);
  }

  private final AlarmRecordQueueItem makeAlarmRecordQueueItem(BAlarmRecord record)
  {
    BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // The setting is read for each record, so a change affects only items made afterwards. Both
    // kinds of item can then sit in the queue together.
    if (alarmService.getCoalesceAlarms())
      return new CoalesceableAlarmRecordQueueItem(record);
    else
      return new AlarmRecordQueueItem(record);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Queue workQueue;
  /**
   * Null until initWorker runs, and set back to null by stopped().
   */
  AlarmWorker worker;
  private BStatus oldStatus;

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public final static Log logger = Log.getLog("niagara.alarms");

  /**
   * Queue item whose coalesce key is the alarm's uuid alone, so that
   * updates of the same alarm collapse into the newest one.
   */
  static class CoalesceableAlarmRecordQueueItem
    extends AlarmRecordQueueItem
    implements ICoalesceable
  {
    /**
     * Returns this item if 'obj' holds an older update of the record,
     * otherwise returns 'obj'.
     */
    public ICoalesceable coalesce( ICoalesceable obj )
    {
      // pull out the component of AlarmRecordQueueItem held in class 'obj'
      if ((obj instanceof AlarmRecordQueueItem)
        && ((AlarmRecordQueueItem)obj).record.getLastUpdate().isBefore(record.getLastUpdate()))
      {
        return this;
      }
      // If the times are equal, or obj is not an AlarmRecordQueueItem, obj is kept.
      return obj;
    }

    /**
     * The key is the alarm's uuid.
     */
    public Object getCoalesceKey()
    {
      // A key of the uuid alone collapses items for one alarm across source states.
      // AlarmRecordQueueItem adds the source state to its key, so each state keeps its own item.
      return record.getUuid();
    }

    CoalesceableAlarmRecordQueueItem( BAlarmRecord record )
    {
      super(record);
    }
  }

  /**
   * Queue item holding an alarm record to send.  Its coalesce key is the
   * alarm's uuid together with its source state.
   */
  static class AlarmRecordQueueItem
    implements ICoalesceable
  {
    /**
     * Returns this item if 'obj' holds an older update of the record,
     * otherwise returns 'obj'.
     */
    public ICoalesceable coalesce( ICoalesceable obj )
    {
      // pull out the component of AlarmRecordQueueItem held in class 'obj'
      if ((obj instanceof AlarmRecordQueueItem)
        && ((AlarmRecordQueueItem)obj).record.getLastUpdate().isBefore(record.getLastUpdate()))
      {
        return this;
      }
      // If the times are equal, or obj is not an AlarmRecordQueueItem, obj is kept.
      return obj;
    }

    /**
     * The key is the alarm's uuid followed by its source state.
     */
    public Object getCoalesceKey()
    {
      // The uuid text is directly followed by the state text, with no separator between them.
      return record.getUuid().toString() + record.getSourceState().toString();
    }

    // Link to the alarm record to send
    BAlarmRecord record;

    AlarmRecordQueueItem(BAlarmRecord record)
    {
      // Keep a private copy of the record.
      this.record = (BAlarmRecord)record.newCopy();
    }
  } // AlarmRecordQueueItem

  interface InitJob
  {
    public void execute();
  }

  /**
   * Enqueues the alarms updated after the start time whose alarm class
   * (including escalated classes) is subscribed to by a station recipient
   * registered for this device.
   */
  class InitNewAlarms
    implements InitJob
  {
    public InitNewAlarms( BAbsTime startTime )
    {
      this.startTime = startTime;
    }

    public void execute()
    {
      // lastUpdate must be strictly later than startTime, so an alarm whose lastUpdate equals
      // lastSendTime is not replayed.
      String str = "alarm:|bql:select * where lastUpdate > AbsTime '"
        + startTime.encodeToString()
        + '\'';

      BStationRecipient[] recips = getRegisteredStationRecipients();
      // Recipients are fetched before the query, so with none registered no query runs.
      if (recips.length <= 0) return;

      BOrd ord = BOrd.make(str);

      BICollection result = (BICollection)ord.resolve().get();

      Cursor cur = result.cursor();

      int count = 0;
      // The index is the escalation level: 0 holds the plain subscribed classes and 1 to 3 the
      // escalated ones. The arrays are rebuilt for every alarm and recipient.
      Array[] alarmClasses = new Array[4];
      while (cur.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)cur.get();
        String esc = alarm.getAlarmData().gets(BAlarmClass.ESCALATED, null);
        // Escalated data that matches none of the three level names leaves the level at 0.
        int escalationLevel = 0;

        if (esc != null)
        {
          if (esc.equals(BAlarmClass.LEVEL_1))
          {
            escalationLevel = 1;
          }
          else if (esc.equals(BAlarmClass.LEVEL_2))
          {
            escalationLevel = 2;
          }
          else if (esc.equals(BAlarmClass.LEVEL_3))
          {
            escalationLevel = 3;
          }
        }

        for (int i=0; i<recips.length; ++i)
        {
          alarmClasses[0] = new Array(recips[i].getSubscribedAlarmClasses());
          alarmClasses[1] = new Array(recips[i].getSubscribedEscalatedAlarmClasses(1));
          alarmClasses[2] = new Array(recips[i].getSubscribedEscalatedAlarmClasses(2));
          alarmClasses[3] = new Array(recips[i].getSubscribedEscalatedAlarmClasses(3));

          // Every level up to the alarm's own is checked, so a level 2 alarm is tested against the
          // lists for levels 0, 1 and 2. It is enqueued once per matching level and recipient, and
          // count counts those enqueues, not distinct alarms.
          for (int level=0; level<=escalationLevel; ++level)
          {
            if (alarmClasses[level].contains(alarm.getAlarmClass()) && recips[i].accept(alarm))
            {
              workQueue.enqueue( makeAlarmRecordQueueItem( alarm ));
              count++;
            }
          }
        }
      }

      if (logger.isTraceOn())
        logger.trace("enqueued " + count + " alarms");
    }

    BAbsTime startTime;
  }

  /**
   * Enqueues the alarms updated after the start time whose source ends
   * with this extension's slot path.
   */
  class InitAlarmUpdates
    implements InitJob
  {
    public InitAlarmUpdates( BAbsTime startTime )
    {
      this.startTime = startTime;
    }

    public void execute()
    {
      String str = "alarm:|bql:select * where lastUpdate > AbsTime '"
        + startTime.encodeToString()
        + '\'';

      // Only alarms whose source ends with this extension
      str = str + " AND source LIKE '%" + getSlotPath() + "'";

      // Only alarms with notes in their data that aren't pending acknowledgement
      str = str + " AND alarmData LIKE '%notes=%' AND ackState != alarm:AckState.ackPending";

      // LIKE '%path' matches any source whose text ends with this extension's slot path.
      BOrd ord = BOrd.make(str);

      BICollection result = (BICollection)ord.resolve().get();

      Cursor cur = result.cursor();
      int count = 0;
      while (cur.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)cur.get();
        workQueue.enqueue( makeAlarmRecordQueueItem( alarm ));
        count++;
      }

      if (logger.isTraceOn())
        logger.trace("enqueued " + count + " alarms");
    }

    BAbsTime startTime;
  }

  /**
   * Enqueues acknowledgements for the ack pending alarms whose source
   * ends with this extension's slot path.
   */
  class InitAckPending
    implements InitJob
  {
    public void execute()
    {
      // Every ack pending alarm is read, and the filtering by source happens in the loop below.
      String str = "alarm:|bql:select * from ackPendingAlarms";

      BOrd ord = BOrd.make(str);

      BICollection result = (BICollection)ord.resolve().get();

      Cursor cur = result.cursor();
      int count = 0;
      while (cur.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)cur.get();
        BOrdList src = alarm.getSource();
        // Skips records with no source, where size()-1 would be negative.
        if (src.size() == 0) continue;
        // An exact match on the last source ord, which is stricter than the suffix match in
        // InitAlarmUpdates.
        if (src.get(src.size()-1).toString().equals(getSlotPath().toString()))
        {
          // we need to change this over as doAckAlarm() does
          BAlarmRecord ackRequest = (BAlarmRecord)alarm.newCopy();

          // Same rewrite as doAckAlarm: drop the last source ord, then strip the station session
          // segment from the hyperlink.
          BOrdList newSrc = BOrdList.remove(src, src.size()-1);
          ackRequest.setSource(newSrc);

          BObject hyperlink = ackRequest.getAlarmData().get("hyperlinkOrd");

          if (hyperlink != null)
          {
            BNiagaraStation station = (BNiagaraStation)getParent();

            String toRemove = AlarmWorker.makeStationSessionOrdSegment(station);

            if (hyperlink.toString().startsWith(toRemove))
            {
              // just strip it down and hope it's relative now.
              String newHyperlink = hyperlink.toString().substring(toRemove.length());

              ackRequest.setAlarmData(
                BFacets.make(ackRequest.getAlarmData(), "hyperlinkOrd", BString.make(newHyperlink)));
            }
          }

          workQueue.enqueue( makeAlarmRecordQueueItem( ackRequest ));
          count++;
        }
      }

      if (logger.isTraceOn())
        logger.trace("enqueued " + count + " alarm acks");
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BNiagaraAlarmDeviceExt.class);
}

package com.tridium.nd.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;
import com.tridium.alarm.BTextOp;
import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.data.BIDataValue;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/**
 *  Fox channel that exchanges alarms with a remote Niagara station.
 */
public class BAlarmChannel
    extends BFoxChannel
{

    public static final Action alarmAck = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
    public static final Action alarmUpdate = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
    
    
    public void alarmAck(BAlarmRecord alarm)
    { invoke(alarmAck, alarm, null); }
    
    public void alarmUpdate(BAlarmRecord alarm)
    { invoke(alarmUpdate, alarm, null); }

  public BAlarmChannel()
  {
    // "alarm" is the channel name this channel is registered under.
    super("alarm");
  }

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
//  Protocol
////////////////////////////////////////////////////////////////

  /**
   * Process one of our messages.
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    // Get the command - this can be intercepted here prior
    // forwarding on to an alternately named method
    String command = request.command;

    if(logger.isTraceOn())
      logger.trace("AlarmChannel.command = " + command);
    
    try
    {
      if      (command == "new") return newAlarms(request);
      else if (command == "ack") return ackAlarms(request);
      else if (command == "update") return updateAlarms(request);
    }
    catch(Exception e) { e.printStackTrace(); throw e; }

    // If the command is not known, raise an invalid
    // command exception back up to the caller.
    throw new InvalidCommandException(command);
  }

  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Acks are not run on this channel's own action path. They are queued as routing invocations
    // on the alarm service queue, and every other action falls through to the default post.
    if (action == alarmAck)
    {
      // acks are queued on the alarm service's routing queue
      Queue queue = (Queue)((BAlarmService)Sys.getService(BAlarmService.TYPE)).fw(601);
      queue.enqueue(AlarmClassRouteAlarmInvocation.make(this, action, (BAlarmRecord)argument, cx));
      return null;
    }
    else return super.post(action, argument, cx);
  }
  
  
/////////////////////////////////////////////////////
//  New/Update Alarm Commands
/////////////////////////////////////////////////////

  /**
   *  This method should be called with a FOX request of the
   *  following format to add alarms to the local database
   *  and store the associated hyperlinks in the alarmData table. 
   *  All alarms in the request are routed and the dbWriteSuccess
   *  parameter is returned once all database writes have finished.
   * 
   * 	request
   * 		command=new
   * 		dbWriteSuccessEnabled=true
   * 		<list msgs = "alarm">
   *        		alarm1
   *        		alarm2
   *        		.
   *        		.
   *        		.
   *        		alarmN
   * 		</list>
   * 
   * 	response
   * 		dbWriteSuccess=true/false
   * 		failureCause=[cause]
   */
  private final FoxResponse newAlarms(FoxRequest request) throws Exception
  {
    if (logger.isTraceOn())
      logger.trace("recieved: new");

    BUser user = getSessionContext().getUser();
    FoxResponse resp = new FoxResponse(request);
    BAlarmService alarmService =  (BAlarmService)Sys.getService(BAlarmService.TYPE);
    
    // get the BOrd for this device
		BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
    // The receive time is stamped before the permission check, so a request that is then rejected
    // still updates it.
    devicelet.setLastReceivedTime(BAbsTime.make());
    
    // check to see the user has the proper permissions
    if (logger.isTraceOn()) logger.trace("checking required permissions");
    try
    {
      // Adding alarms needs admin write on the alarm service. A failed check is rethrown to the
      // session.
      user.check(alarmService, BPermissions.adminWrite);
      if (logger.isTraceOn()) logger.trace("AlarmChannel: " + user + " has valid permissions");
    }
    catch(Exception e) { e.printStackTrace(); throw e; }
    
    // process each of the incoming alarm
    FoxTuple[] msgs = request.list("alarm");
    if (logger.isTraceOn()) logger.trace("received " + msgs.length + " alarms");
		Array futuresArray = new Array(AlarmClassRouteAlarmInvocation.class);
    for(int i=0; i < msgs.length; i++)
    {
      // decode the FOX message into BAlarmRecord
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);

			// we are responsible for setting the alarm class on the record
			modifyAlarmClass(alarm, devicelet);
			
      // add the deviceLet Ord to the source Ord list
      BOrdList src = alarm.getSource();
			// The device extension's slot path is added to the source list so that the local
			// record shows which station the alarm came from.
			BOrdList newSrc = BOrdList.add(src, BOrd.make(devicelet.getSlotPath()));
      alarm.setSource(newSrc);

      if (isTraceOn())
      {	
        trace("BAlarmChannel: new -> routeAlarm " + alarm.getTimestamp() + ' ' + alarm.getSource().encodeToString());
      }
	  // Apply sourceName customization if available
	  BString sourceNameObj = (BString)alarm.getAlarmData().get("sourceName");
      if (sourceNameObj != null)
      {
	      String customSourceName = getDeviceExt().getSourceName().customize(sourceNameObj.toString());
	      alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", BString.make(customSourceName)));       
	      
      }
      else if (getDeviceExt().getSourceName().getOp() == BTextOp.replace)
      {
  	      // When the customization is a replace, a sourceName is set even if the sender sent none.
  	      String customSourceName = getDeviceExt().getSourceName().customize("");
  	      alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", BString.make(customSourceName)));       
       }
      
      
      // Prepend the station ord into the hyperlinkOrd if present
      BObject hyperlinkOrdValue = alarm.getAlarmData().get("hyperlinkOrd");
      if (hyperlinkOrdValue != null)
      {
      	BNiagaraStation station = (BNiagaraStation)getDeviceExt().getParent();
      	String sessionPath = AlarmWorker.makeStationSessionOrdSegment(station);
      	BString newLink = (BString)hyperlinkOrdValue;
      	// Only links that do not already start with this station's session segment get it
      	// prepended, so a link that already carries the prefix is not doubled.
      	if(!hyperlinkOrdValue.toString().startsWith(sessionPath))
      		newLink = BString.make(sessionPath + hyperlinkOrdValue.toString());
   	    alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "hyperlinkOrd", newLink));       
      }
      
      // look up the alarmDB in the AlarmClass and route the alarm to the DBs
			BAlarmClass alarmClassObj = alarmService.lookupAlarmClass(alarm.getAlarmClass());
			// The alarm class was set by modifyAlarmClass above, so the lookup routes through the
			// rewritten class rather than the sender's original one. Reordering these steps would
			// route to the wrong class.
			AlarmClassRouteAlarmInvocation future = (AlarmClassRouteAlarmInvocation)alarmClassObj.post(BAlarmClass.routeAlarm, alarm, null);
			futuresArray.add(future);
    }

    // block until all of the DB writes are finished (no point to continue to process
    // until all alarms have been routed to the AlarmDbs...)
		AlarmClassRouteAlarmInvocation[] futures = (AlarmClassRouteAlarmInvocation[])futuresArray.trim();
		// Polls every 10 ms until every routing invocation reports finished. With zero alarms the
		// loop still runs once and sleeps 10 ms before replying.
		boolean dbWritesFinished = false;
		while(!dbWritesFinished)
		{
			dbWritesFinished = true;
			for(int i=0; i < futures.length; i++)
			{
				if (!futures[i].isFinished())
					dbWritesFinished = false;
			}
			Thread.sleep(10);
		}
    
    // Check for db write successful alarms and include the failure cause
    // with the first failure encountered.  Only set dbWriteSuccess false if we encounter
    // a faliure and only set it if it was requested
    boolean dbWriteFailed = false;
    Exception dbWriteException = null;
    for (int i=0; i < futures.length; i++)
    {
    	Exception futureException = futures[i].getException();
    	if (futureException != null)
    	{
    		dbWriteFailed = true;
    		if (dbWriteException == null)
    			dbWriteException = futureException;
    	}
    }
    // The result fields are added only when the sender asked for them. If the request has no
    // dbWriteSuccessEnabled flag, it is treated as false and the response stays empty.
    if (request.getBoolean("dbWriteSuccessEnabled", false))
    {	
    	resp.add("dbWriteSuccess", !dbWriteFailed);
    	// Only the first failure found in the futures array is reported, even when several writes
    	// failed.
    	if (dbWriteFailed)
    		resp.add("failureCause", dbWriteException.getMessage());
    }

    return resp;
  }

  /*
   * Update the alarm class on each incoming alarm to include the DeviceLet.AlarmClass
   */
  private final static void modifyAlarmClass(BAlarmRecord alarm, BNiagaraAlarmDeviceExt devicelet)
	{
		String newClass = devicelet.getAlarmClass();
		// A null or empty device alarm class leaves the incoming class unchanged. Otherwise the
		// device class acts as a template: the unescaped incoming class replaces %alarmClass%, and
		// the result is escaped again. For example, the template "Site%alarmClass%" with the
		// incoming class "Hvac" gives "SiteHvac".
		if (newClass != null && !newClass.equals(""))
			alarm.setAlarmClass(SlotPath.escape(TextUtil.replace(SlotPath.unescape(newClass), "%alarmClass%", SlotPath.unescape(alarm.getAlarmClass()))));
	}
	
  /**
   *  This method should be called to synchronously
   *  request to add alarms to the remote database
   *  and store the associated hyperlinks in the alarmData table. 
   *  Fails if the remote side reports a database write failure.
   */
	public void newAlarms(BAlarmRecord[] alarms) throws Exception
	{
		FoxRequest msg = makeRequest("new");
    msg.add("dbWriteSuccessEnabled", true);
		sendAlarms(msg, alarms);
	}

  /**
   *  Send the alarms in the request and wait for the reply; the newest
   *  lastUpdate sent becomes the last send time.
   */
	private void sendAlarms(FoxRequest msg, BAlarmRecord[] alarms) throws Exception
	{
		// process each of the incoming alarm
		BAbsTime lastTime=BAbsTime.NULL;
		if (logger.isTraceOn())
			logger.trace("sending " + alarms.length + " alarms");
		for(int i=0; i < alarms.length; i++)
		{
			msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
			// lastTime ends up as the newest lastUpdate among the sent alarms. An empty array
			// leaves it at BAbsTime.NULL, and that value is then stored as the last send time.
			if (alarms[i].getLastUpdate().isAfter(lastTime))
				lastTime = alarms[i].getLastUpdate();
		}
    
    try
    {
    	FoxResponse resp = sendSync(msg);
      // A response with no dbWriteSuccess field counts as success, so only an explicit false from
      // the peer fails the send.
      if (!resp.getBoolean("dbWriteSuccess", true))
      	throw new Exception(resp.getString("failureCause", "Remote Alarm Database Failure"));
    }
    catch(Exception e) 
    { 
      e.printStackTrace();
      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
			getDeviceExt().setLastSendFailureCause(e.toString());
			throw e; 
		}
		// This is reached only when the send succeeded and the peer did not report a write
		// failure.
		getDeviceExt().setLastSendTime(lastTime);
	}


/////////////////////////////////////////////////////
//  Ack/Update Alarm Commands
/////////////////////////////////////////////////////

  /**
   *  This method sends the "ack" request described below
   *  for the given alarms and waits for the reply.
   */
	public void ackAlarms(BAlarmRecord[] alarms) throws Exception
	{
		sendAlarms(makeRequest("ack"), alarms);
	}

  /**
   *  This method should be called with a FOX request of the
   *  following format to acknowledge alarms and propagate
   *  the changes down to other Alarm Siphons.
   *
   * 	request
   * 		command="ack"
   * 		<list msgs = "alarm">
   *        		alarm1
   *        		alarm2
   *        		.
   *        		.
   *        		.
   *        		alarmN
   * 		</list>
   *
   * 	response
   * 		none
   */
  private final FoxResponse ackAlarms(FoxRequest request) throws Exception
  {
    if (logger.isTraceOn())
      logger.trace("received: ack");

    BUser user = getSessionContext().getUser();
    FoxResponse resp = new FoxResponse(request);
    BAlarmService alarmService =  (BAlarmService)Sys.getService(BAlarmService.TYPE);
    
    // record when we last heard from the station
    BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
    // The receive time is stamped before the permission check, so a request that is then rejected
    // still updates it.
    devicelet.setLastReceivedTime(BAbsTime.make());

    // check to see the user has the proper permissions
    if (logger.isTraceOn()) logger.trace("checking required permissions");
    try
    {
      user.check(alarmService, BPermissions.adminWrite);
      if (logger.isTraceOn()) logger.trace("AlarmChannel: " + user + " has valid permissions");
    }
    catch(Exception e) { e.printStackTrace(); throw e; }
    
    // process each of the incoming alarm
    FoxTuple[] msgs = request.list("alarm");
    if (logger.isTraceOn()) logger.trace("received " + msgs.length + " alarm acks");
    for(int i=0; i < msgs.length; i++)
    {
      // decode the FOX message into BAlarmRecord
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);

      if (isTraceOn())
      {	
        trace("BAlarmChannel: ack -> routeAlarm: " + alarm.getTimestamp() + ' ');
      }
      // propagate the alarm upstream into the AlarmService to check other routers, 
      // etc for possible conflicts
      alarmAck(alarm);
    }
    return resp;
  }

  public void doAlarmAck(BAlarmRecord alarm) throws Exception
  {
    // grab the alarm service for the route...
    BAlarmService alarmService =  (BAlarmService)Sys.getService(BAlarmService.TYPE);

    // look up the alarmDB in the AlarmClass
    BAlarmDatabase db = alarmService.getAlarmDb();

    // check to see if we already have the alarm...
    BAlarmRecord dbRec = db.getRecord(alarm.getUuid());
    if (dbRec == null)
    {
      // if we don't, that seems a bit odd... but at least we
      // have the ack...
      if (logger.isTraceOn()) logger.trace("add new alarm");
      // An ack for an unknown uuid is stored as a new record with the current time as its last
      // update.
      alarm.setLastUpdate(BAbsTime.now());
      db.append(alarm);
    }
    else
    {
      // if we already have the alarm, then check to see if it
      // is a previously acked alarm.  If it is, then we need
      // to ignore the new alarm, but send the previously acked
      // record to the remote device (in case it sent a bad value
      // back (like 'not authorized' vs. 'acked')), so that both
      // ends of the connection stay in sync...
      if (dbRec.getAckState() == BAckState.acked)
      {
        if (logger.isTraceOn()) logger.trace("already have ack for " + alarm.getUuid() + " notifying sender...");

        // send the stored record back to the sender, since it is already acked...
        getDeviceExt().doRouteAlarm(dbRec);

        // stop here and leave the stored record untouched
        return;
      }

      // update the 'new' alarm with from the alarmData, since updates only
      // send what changed...
      if (logger.isTraceOn()) logger.trace("update alarm ackState = " + alarm.getAckState());

      // set the last update time to now
      alarm.setLastUpdate(BAbsTime.now());

      // copy any stored sourceName value onto the alarm
      BObject storedSourceName = dbRec.getAlarmData().get("sourceName");
      // db.update stores the incoming record as a whole, so the stored sourceName, which may have
      // been customized on receipt, is carried over to keep it.
      if (storedSourceName != null) alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", (BIDataValue)storedSourceName));
      db.update(alarm);
    }

    // change alarm class to be the one from the dbrecord, if we have one
    if (dbRec != null) alarm.setAlarmClass(dbRec.getAlarmClass());
        
    // now propagate the changes to the alarm service
    alarmService.ackAlarm(alarm);
  }


  /**
   *  This method sends a FOX request of the
   *  following format to update alarms and propagate
   *  the changes down to other Alarm Siphons.  This is intended
   *  to be used for notes/custom fields
   *
   * 	request
   * 		command="update"
   * 		<list msgs = "alarm">
   *        		alarm1
   *        		alarm2
   *        		.
   *        		.
   *        		.
   *        		alarmN
   * 		</list>
   *
   * 	response
   * 		none
   */
	public void updateAlarms(BAlarmRecord[] alarms) throws Exception
	{
		// process each of the incoming alarm
		FoxRequest msg = makeRequest("update");
		if (logger.isTraceOn())
			logger.trace("sending " + alarms.length + " alarm updates");
		
		// lastTime stores the last time we updated the alarm set...
		BAbsTime lastTime = BAbsTime.NULL;
		for(int i=0; i < alarms.length; i++)
		{
			msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
			if (alarms[i].getLastUpdate().isAfter(lastTime))
				lastTime = alarms[i].getLastUpdate();
		}

		if (logger.isTraceOn())
			logger.trace("sending: update");
			
		try
		{
			sendAsync(msg);
		}
		catch(InvalidCommandException ice) {}
		catch(Exception e)
		{
			e.printStackTrace();
			getDeviceExt().setLastSendFailureTime(BAbsTime.make());
			getDeviceExt().setLastSendFailureCause(e.toString());
			throw e;
		}
		getDeviceExt().setLastSendTime(lastTime);
	}
  
	private final FoxResponse updateAlarms(FoxRequest request) throws Exception
	{
		if (logger.isTraceOn())
			logger.trace("received: update");
		
		BUser user = getSessionContext().getUser();
		FoxResponse resp = new FoxResponse(request);
		BAlarmService alarmService =  (BAlarmService)Sys.getService(BAlarmService.TYPE);
		
		// record when we last heard from the station
		BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
		devicelet.setLastReceivedTime(BAbsTime.make());

				// check to see the user has the proper permissions
		if (logger.isTraceOn()) logger.trace("checking required permissions");
		try
		{
			// Updates need only operator write, whereas new alarms and acks need admin write.
			user.check(alarmService, BPermissions.operatorWrite);
			if (logger.isTraceOn())
			logger.trace("AlarmChannel: " + user + " has valid permissions");
		}
		catch(Exception e) { e.printStackTrace(); throw e; }
		
		// process each of the incoming alarm
		FoxTuple[] msgs = request.list("alarm");
		if (logger.isTraceOn()) logger.trace("received " + msgs.length + " alarm updates");
		for(int i=0; i < msgs.length; i++)
		{
			// decode the FOX message into BAlarmRecord
			BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);

			if (isTraceOn())
			{	
				trace("BAlarmChannel: update -> routeToSource: " + alarm.getTimestamp() + ' ');
			}
			// hand the update to the action which applies it
			alarmUpdate(alarm);
		}
		return resp;
	}

	public void doAlarmUpdate(BAlarmRecord alarm) throws Exception
	{
		// grab the alarm service for the route...
		BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
		boolean isUseful = true;

		// look up the alarmDB in the AlarmClass
		BAlarmDatabase db = alarmService.getAlarmDb();
		
		// check to see if we already have the alarm...
		BAlarmRecord dbRec = db.getRecord(alarm.getUuid());
		if (dbRec == null)
		{
			// if we don't, that seems a bit odd... but at least we
			// have the update...
			if (logger.isTraceOn()) logger.trace("add updated alarm");
			alarm.setLastUpdate(BAbsTime.now());
			db.append(alarm);
			// A newly appended record counts as a useful change, so it is routed like a changed
			// one.
			dbRec = alarm;
		}
		else
		{
			// update the stored alarm with the changed notes
			if (logger.isTraceOn()) logger.trace("update updated alarm");
			
			// Only the notes field is compared. Changes to any other field are ignored, and
			// without changed notes there is no database write and no routing.
			if ((alarm.getAlarmData().get("notes")) != null &&
				(!alarm.getAlarmData().get("notes").equals(dbRec.getAlarmData().get("notes"))))
			{
				dbRec.setAlarmData(BFacets.make(dbRec.getAlarmData(), "notes", (BIDataValue)alarm.getAlarmData().get("notes")));

				// set the last update time to now
				dbRec.setLastUpdate(BAbsTime.now());
				db.update(dbRec);
			}
			else
			{
				isUseful = false;
			}
		}
		// the update had to change something so we're propagating it
		if (isUseful)
		{	
			// now propagate the changes to the alarm service
			alarmService.doRouteToSource(dbRec);
			// The record is routed back to its source first and then through the alarm service
			// routing. Both receive the stored record, not the incoming one.
			alarmService.doRouteAlarm(dbRec);
		}
	}
    

/////////////////////////////////////////////////////
//  Utilities
/////////////////////////////////////////////////////

  public final BNiagaraAlarmDeviceExt getDeviceExt()
  {
    // Returns null when the connection's parent is not a station or the lookup throws. Callers
    // above dereference the result without a check.
    try { return ((BNiagaraStation)getConnection().getParent()).getAlarms(); }
    catch(Exception e) { e.printStackTrace(); }
    return null;
  }
  
  public static final Type TYPE = Sys.loadType(BAlarmChannel.class);
  BUser lastUser;

  public static final Log logger = Log.getLog("niagara.alarms");
}

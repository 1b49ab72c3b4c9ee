/*
 * Manages schedule transfer with a remote station over the fox "schedule" channel. discover
 * engages the client connection, sends a "learn" request and decodes the returned table. The
 * static helpers read and write the fields of a FoxMessage: a "table" blob, a "supervisor"
 * schedule encoded as a value document, a "supervisorVersion" time string and a "supervisorId"
 * string. The export and import extensions use these helpers on the client side, and
 * BScheduleChannel uses them on the server side, so the key names must match on both ends. A
 * request must be sent between openConnection and a matching disengage for the same interest.
 */
package com.tridium.nd.schedule;

import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.collection.BITable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraScheduleDeviceExt is the concrete
 * NDriver schedule implementation.
 */
public class BNiagaraScheduleDeviceExt extends BScheduleDeviceExt 
  implements BFoxClientConnection.Interest, BINiagaraDeviceExt
{      

////////////////////////////////////////////////////////////////
// BFoxClientConnection.Interest
////////////////////////////////////////////////////////////////
    
  public void clientOpened() {}
  
  public void clientClosed() {}

  public void serverOpened() {}

  public void serverClosed() {}

  /**
   * Discover schedules on remote station.
   *
   * @throws BajaRuntimeException if the discovery fails.
   */
  public BITable discover()
  {
    // The finally block releases the connection whether the request succeeds or fails. An
    // exception thrown while closing is only printed, so it cannot replace the result or the
    // original exception.
    try
    {
      openConnection(this);
      FoxRequest req = new FoxRequest(getChannel(), "learn");
      FoxResponse res = send(req);
      return decodeTable(res);
    }
    catch(RuntimeException x)
    {
      // Runtime exceptions are logged and rethrown unchanged. Checked exceptions are wrapped in
      // BajaRuntimeException, which matches the @throws contract.
      log.error("schedule", x);
      throw x;
    }
    catch(Exception x)
    {
      log.error("schedule", x);
      throw new BajaRuntimeException(x);
    }
    finally
    {
      try
      {
        closeConnection(this); 
      }
      catch(Exception x) { x.printStackTrace(); }
    }
  }

////////////////////////////////////////////////////////////////
// Submitting
////////////////////////////////////////////////////////////////

  /**
   * Action invoker for submitDiscoveryJob action.
   */
  public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }

  /**
   * Submit schedule discovery job.
   */
  public BOrd doSubmitDiscoveryJob(Context cx)
  {    
    // The learn job is built with this extension and no session, so its doRun takes the discover
    // path and runs the fox request under the job instead of in the caller.
    return new BNiagaraScheduleLearnJob(this).submit(cx); 
  }                             
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Fox channel name for the schedule channel: "schedule".
   */
  public String getChannel() { return "schedule"; }
  
////////////////////////////////////////////////////////////////
// BScheduleDeviceExt overrides
////////////////////////////////////////////////////////////////

  /**
   * Make export side of Niagara to Niagara schedule transfer.
   */
  public BScheduleExport makeExport(String sid)
  {
    // The given id becomes the export's supervisor id, which doExecute later sends as
    // "supervisorId".
    return new BNiagaraScheduleExport(sid);
  }

  /**
   * Make import side of Niagara to Niagara schedule transfer.
   */
  public BScheduleImportExt makeImportExt()
  {
    return new BNiagaraScheduleImportExt();
  }

////////////////////////////////////////////////////////////////
// Schedule encoding
////////////////////////////////////////////////////////////////

  protected static BITable decodeTable(FoxMessage msg) throws Exception
  {    
    // Expects the message to carry the "table" blob written by encode on the other side.
    byte[] b = msg.getBlob("table", null);
    
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    
    BITable ret = DataTableDecoder.decode(in);
    
    return ret;
  }
  
  protected static void encode(FoxMessage msg, BITable table) throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    DataOutputStream       dout = new DataOutputStream(bout);
    // The table is first converted with BToDataTable and then written as bytes, in the format that
    // decodeTable reads back with DataTableDecoder.
    DataTableEncoder.encode(BToDataTable.toDataTable(table), dout, null);

    msg.add("table", bout.toByteArray());    
  }
     
  protected static BAbstractSchedule getSupervisor(FoxMessage msg) throws Exception
  {
    byte[] blob = msg.getBlob("supervisor", null);
    
    // A missing blob yields null. The import extension treats null as nothing to import.
    if (blob != null) return (BAbstractSchedule)deserialize(blob);
    
    return null;      
  }
  
  protected static BAbsTime getSubordinateVersion(FoxMessage msg) throws Exception
  {
    String ver = msg.getString("supervisorVersion", null);
    
    // A message without a version string decodes as BAbsTime.NULL rather than failing.
    if (ver == null)
      return BAbsTime.NULL;
    
    // BAbsTime.NULL serves only as the decoder instance. decodeFromString returns a new time
    // parsed from the text that setSubordinateVersion wrote with encodeToString.
    return (BAbsTime)BAbsTime.NULL.decodeFromString(ver);
  }

  /**
   * The schedule's version: the time of its last change; BAbsTime.NULL for no schedule.
   */
  static BAbsTime getVersionOf(BAbstractSchedule schedule)
  {
    return schedule == null ? BAbsTime.NULL : schedule.getLastModified();
  }
  
  protected static String getSupervisorId(FoxMessage msg)
  {
    return msg.getString("supervisorId", null);
  }
  
  protected static FoxMessage setSupervisor(FoxMessage envelope, BAbstractSchedule supervisor) throws Exception
  {
    envelope.add("supervisor", serialize(supervisor));       
    
    return envelope;
  }
  
  protected static FoxMessage setSubordinateVersion(FoxMessage envelope, BAbsTime version) throws Exception
  {
    // Writes under the same "supervisorVersion" key that getSubordinateVersion reads, so the two
    // methods round-trip a time through the message.
    envelope.add("supervisorVersion", version.encodeToString());
    
    return envelope;
  }
  
  protected static FoxMessage setSupervisorId(FoxMessage envelope, String id) throws Exception
  {
    envelope.add("supervisorId", id);
    
    return envelope;
  }

  /**
   * Get the FoxChannel that we use to communicate over
   */
  BScheduleChannel getClientChannel()
  {
    // Assumes the parent is a BNiagaraStation. The channel is looked up by the name "schedule" and
    // the BScheduleChannel type on the station's client connection.
    return (BScheduleChannel)((BNiagaraStation)getParent()).getClientConnection().getChannels().
      get(getChannel(), BScheduleChannel.TYPE);
  }
  
  /**
   * Get the FoxChannel that we use to receive messages over
   */
  BScheduleChannel getServerChannel()
  {
    // Performs the same lookup as getClientChannel, but on the station's server-side connection.
    return (BScheduleChannel)((BNiagaraStation)getParent()).getServerConnection().getChannels().
      get(getChannel(), BScheduleChannel.TYPE);
  }
  
  /**
   * Get the schedule import extension for supervisorId
   */
  BScheduleImportExt getExtForSupervisorId(String supervisorId) 
  {
    // The supervisor id is the key under which the base class holds import extensions.
    // BScheduleChannel uses this lookup to check permissions before an export is accepted.
    return getExt(supervisorId);
  }
  
  /**
   * Open connection to server
   */
  BFoxClientConnection openConnection(BFoxClientConnection.Interest interest) throws Exception
  {
    BScheduleChannel ch = getClientChannel();
    BFoxClientConnection conn = ch.getClientConnection();
    
    // Engages the connection for the given interest without retrying. The caller must later
    // disengage with the same interest, through closeConnection or its own finally block.
    conn.engageNoRetry(interest);
    
    return conn;
  }
  
  void closeConnection(BFoxClientConnection.Interest interest) throws Exception
  {
    BScheduleChannel ch = getClientChannel();      
    BFoxClientConnection conn = ch.getClientConnection();      
    conn.disengage(interest);
  }
     
  FoxResponse send(FoxRequest req)
    throws Exception
  {
    FoxResponse res = null;
    
    BFoxClientConnection conn = null;
    try
    {
      BScheduleChannel ch = getClientChannel();
      conn = ch.getClientConnection();
      // sendSync blocks until the remote channel's process method returns a response or throws.
      res = ch.sendSync(req);

      return res;
    }
    catch(Exception x)
    {
      log.error("schedule", x);
      
      // Dumps the failed request to the log for diagnosis. Any failure while dumping is ignored so
      // that the original exception is the one rethrown.
      try
      {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        req.dump(bo); 
        log.error("Request: \n" + new String(bo.toByteArray()));      
      }
      catch(Exception e) { }
      
      throw x;    
    }
  }
////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
  
  private static final BComponent deserialize(byte[] bytes) throws Exception
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
    
    // The decoded document root must be a BComponent, or the cast throws a ClassCastException.
    // getSupervisor then narrows it further to BAbstractSchedule.
    BComponent component = (BComponent)new ValueDocDecoder(bin).decodeDocument();

    return component;
  }
  
  /**
   * Encodes the component as a value document. deserialize reads this format back on the receiving
   * station.
   */
  private static final byte[] serialize(BComponent component) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new ValueDocEncoder(out).encodeDocument(component);

    return out.toByteArray();
  }

////////////////////////////////////////////////////////////////
// Action "submitDiscoveryJob"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>submitDiscoveryJob</code> action.
   * @see com.tridium.nd.schedule.BNiagaraScheduleDeviceExt#submitDiscoveryJob()
   */
  public static final Action submitDiscoveryJob = newAction(Flags.HIDDEN, null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleDeviceExt.class);

  static Log log = Log.getLog("niagaraDriver");
}

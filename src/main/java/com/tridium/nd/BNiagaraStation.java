package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.history.BNiagaraHistoryDeviceExt;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.user.BNiagaraUserDeviceExt;
import com.tridium.nd.virtual.BNiagaraVirtualDeviceExt;
import com.tridium.nd.virtual.DefaultNiagaraVirtualStationAdapter;
import com.tridium.nd.virtual.FoxNiagaraVirtualCommsAdapter;
import com.tridium.sys.Nre;

import javax.baja.driver.BDevice;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraStation
 *
 */
public final class BNiagaraStation
  extends BDevice
  implements NiagaraStation, BINiagaraStation, BIPollableHistorySource
{   

////////////////////////////////////////////////////////////////
// Property "address"
////////////////////////////////////////////////////////////////

  public final BOrd getAddress() { return (BOrd)get(address); }
  public final void setAddress(BOrd v) { set(address, v, null); }

  /** Slot for the {@code address} property. */
  public static final Property address = newProperty(
    0,
    BOrd.NULL,
    BFacets.make("ordRelativize", BBoolean.FALSE, 
                 "mruAutoSave", BBoolean.FALSE, "fieldEditor", BString.make("workbench:HostOrdFE"))
  );
   
////////////////////////////////////////////////////////////////
// Property "clientConnection"
////////////////////////////////////////////////////////////////

  public final BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }
  public final void setClientConnection(BFoxClientConnection v) { set(clientConnection, v, null); }

  /** Slot for the {@code clientConnection} property. */
  public static final Property clientConnection = newProperty(0, new BFoxClientConnection(), null);

////////////////////////////////////////////////////////////////
// Property "serverConnection"
////////////////////////////////////////////////////////////////

  public final BFoxServerConnection getServerConnection() { return (BFoxServerConnection)get(serverConnection); }
  public final void setServerConnection(BFoxServerConnection v) { set(serverConnection, v, null); }

  /** Slot for the {@code serverConnection} property. */
  public static final Property serverConnection = newProperty(Flags.READONLY | Flags.TRANSIENT, new BFoxServerConnection(), null);

////////////////////////////////////////////////////////////////
// Property "hostModel"
////////////////////////////////////////////////////////////////

  public final String getHostModel() { return getString(hostModel); }
  public final void setHostModel(String v) { setString(hostModel, v, null); }

  /** Slot for the {@code hostModel} property. */
  public static final Property hostModel = newProperty(Flags.READONLY, "", null);

////////////////////////////////////////////////////////////////
// Property "version"
////////////////////////////////////////////////////////////////

  public final String getVersion() { return getString(version); }
  public final void setVersion(String v) { setString(version, v, null); }

  /** Slot for the {@code version} property. */
  public static final Property version = newProperty(Flags.READONLY, "", null);

////////////////////////////////////////////////////////////////
// Property "worker"
////////////////////////////////////////////////////////////////

  public final BStationWorker getWorker() { return (BStationWorker)get(worker); }
  public final void setWorker(BStationWorker v) { set(worker, v, null); }

  /** Slot for the {@code worker} property. */
  public static final Property worker = newProperty(Flags.HIDDEN, new BStationWorker(), null);

////////////////////////////////////////////////////////////////
// Property "points"
////////////////////////////////////////////////////////////////

  public final BNiagaraPointDeviceExt getPoints() { return (BNiagaraPointDeviceExt)get(points); }
  public final void setPoints(BNiagaraPointDeviceExt v) { set(points, v, null); }

  /** Slot for the {@code points} property. */
  public static final Property points = newProperty(0, new BNiagaraPointDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "histories"
////////////////////////////////////////////////////////////////

  public final BNiagaraHistoryDeviceExt getHistories() { return (BNiagaraHistoryDeviceExt)get(histories); }
  public final void setHistories(BNiagaraHistoryDeviceExt v) { set(histories, v, null); }

  /** Slot for the {@code histories} property. */
  public static final Property histories = newProperty(0, new BNiagaraHistoryDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "alarms"
////////////////////////////////////////////////////////////////

  public final BNiagaraAlarmDeviceExt getAlarms() { return (BNiagaraAlarmDeviceExt)get(alarms); }
  public final void setAlarms(BNiagaraAlarmDeviceExt v) { set(alarms, v, null); }

  /** Slot for the {@code alarms} property. */
  public static final Property alarms = newProperty(0, new BNiagaraAlarmDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "schedules"
////////////////////////////////////////////////////////////////

  public final BNiagaraScheduleDeviceExt getSchedules() { return (BNiagaraScheduleDeviceExt)get(schedules); }
  public final void setSchedules(BNiagaraScheduleDeviceExt v) { set(schedules, v, null); }

  /** Slot for the {@code schedules} property. */
  public static final Property schedules = newProperty(0, new BNiagaraScheduleDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "users"
////////////////////////////////////////////////////////////////

  public final BNiagaraUserDeviceExt getUsers() { return (BNiagaraUserDeviceExt)get(users); }
  public final void setUsers(BNiagaraUserDeviceExt v) { set(users, v, null); }

  /** Slot for the {@code users} property. */
  public static final Property users = newProperty(0, new BNiagaraUserDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "sysDef"
////////////////////////////////////////////////////////////////

  public final BNiagaraSysDefDeviceExt getSysDef() { return (BNiagaraSysDefDeviceExt)get(sysDef); }
  public final void setSysDef(BNiagaraSysDefDeviceExt v) { set(sysDef, v, null); }

  /** Slot for the {@code sysDef} property. */
  public static final Property sysDef = newProperty(0, new BNiagaraSysDefDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "virtual"
////////////////////////////////////////////////////////////////

  public final BNiagaraVirtualDeviceExt getVirtual() { return (BNiagaraVirtualDeviceExt)get(virtual); }
  public final void setVirtual(BNiagaraVirtualDeviceExt v) { set(virtual, v, null); }

  /** Slot for the {@code virtual} property. */
  public static final Property virtual = newProperty(0, new BNiagaraVirtualDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property "virtualsEnabled"
////////////////////////////////////////////////////////////////

  public final boolean getVirtualsEnabled() { return getBoolean(virtualsEnabled); }
  public final void setVirtualsEnabled(boolean v) { setBoolean(virtualsEnabled, v, null); }

  /** Slot for the {@code virtualsEnabled} property. */
  public static final Property virtualsEnabled = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// Property "files"
////////////////////////////////////////////////////////////////

  public final BNiagaraFileDeviceExt getFiles() { return (BNiagaraFileDeviceExt)get(files); }
  public final void setFiles(BNiagaraFileDeviceExt v) { set(files, v, null); }

  /** Slot for the {@code files} property. */
  public static final Property files = newProperty(0, new BNiagaraFileDeviceExt(), null);

////////////////////////////////////////////////////////////////
// BIDeviceExt
////////////////////////////////////////////////////////////////
   
  @Override
  public final Type getType() { return TYPE; }

  @Override
  public final Type getNetworkType() { return BNiagaraNetwork.TYPE; }

  /**
   * Get the local parent network
   */
  public final BNiagaraNetwork getNiagaraNetwork()
  {
    // Walks every ancestor, so a station nested in folders at any depth still finds its network.
    // Returns null when no ancestor is a BNiagaraNetwork.
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
      if (parent instanceof BNiagaraNetwork) return (BNiagaraNetwork)parent;
    return null;
  }
  
  /**
   * All async work for this station goes through its own worker, which runs the queued items one
   * at a time.
   */
  @Override
  public final IFuture postAsync(Runnable work) { return getWorker().postAsync(work); }

  /**
   * Get the Niagara device extensions by finding all
   * properties which are BINiagaraDeviceExts.
   */
  public final BINiagaraDeviceExt[] getNiagaraDeviceExts()
  {                     
    // Lazy cache. It is built on first use and again after added() or removed() clears it. Two
    // threads may both rebuild it, but both builds scan the same properties.
    BINiagaraDeviceExt[] exts = this.exts;
    if (exts == null)
      synchronized(this)
      {
        Array ext = new Array(BINiagaraDeviceExt.class);
        // Only properties whose values are BINiagaraDeviceExts are collected, in slot order. Open
        // and close notifications follow that order.
        for(SlotCursor c = getProperties(); c.next(BINiagaraDeviceExt.class); )
          ext.add(c.get());
        // trim() gives an array sized to the number of exts found, which is empty when there are
        // none.
        exts = this.exts = (BINiagaraDeviceExt[])ext.trim();
      }
    return exts;
  }


////////////////////////////////////////////////////////////////
// NiagaraStation
////////////////////////////////////////////////////////////////

  /**
   * Get the configured station name.
   */
  public final String getStationName() { return getName(); }

  /**
   * Get the configured remote host address.
   */
  public final BHost getRemoteHost() { return (BHost)getAddress().get(); }

  /**
   * Get the configured Fox port.
   */
  public final int getFoxPort() { return getClientConnection().getPort(); }

  /**
   * Get the Fox scheme which is either fox or foxs depending
   * on the useFoxs configuration.
   */
  public final String getScheme()
  {
    // The scheme follows the client connection's useFoxs flag only. It does not depend on whether
    // the server side has foxs enabled.
    if (getClientConnection().getUseFoxs()) return "foxs";
    else                                 return "fox";
  }

  /**
   * Add the serverPort tag to the hello message so the
   * remote station can open a client connection.
   */
  public final void initHello(FoxMessage hello) 
    throws Exception
  {
    // With no parent network the hello is left untouched, so no server port, version or host model
    // is advertised.
    BNiagaraNetwork nn = getNiagaraNetwork();
    if (nn == null) return;
    // When foxs is enabled, only the foxs port is sent, together with foxServerUseFoxs=true.
    // Otherwise the plain port is sent and the flag is left out.
    if (nn.getFoxService().getFoxsEnabled())
    {
      hello.add("foxServerPort", nn.getFoxService().getFoxsPort());
      hello.add("foxServerUseFoxs", true);
    }
    else
    {
      hello.add("foxServerPort", nn.getFoxService().getPort());
    }

    // The remote side reads "version" and "hostModel" back in its clientOpened(), so these tag
    // names must match there.
    hello.add("version",       Sys.getBajaModule().getVendorVersion().toString());
    hello.add("hostModel",     Nre.getHostModel());
    hello.add("sysDefVersion", Sys.getRegistry().getModule("niagaraDriver").getVendorVersion().toString());
  }
  
  /**
   * The client connection was opened.  Extract the remote
   * version and host model.  Then notify the deviceExts.
   */
  public final void clientOpened()
  {
    // If the remote hello cannot be read, the previous version and hostModel are kept and the exts
    // are still notified.
    try
    {
      FoxMessage hello = getClientConnection().session().getRemoteHello();
      setVersion(hello.getString("version", ""));
      setHostModel(hello.getString("hostModel", ""));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // notify all deviceExts
    BINiagaraDeviceExt[] ext = getNiagaraDeviceExts();
    // Each ext is called in its own try, so one failing ext does not stop the rest from being
    // notified.
    for(int i=0; i<ext.length; i++)
      try { ext[i].clientOpened(); } catch(Exception e) { getLog().error("clientOpened", e); }
  }

  /**
   * The client connection was closed.  Notify the deviceExts.
   */
  public final void clientClosed()
  {
    BINiagaraDeviceExt[] ext = getNiagaraDeviceExts();
    for(int i=0; i<ext.length; i++)
      try { ext[i].clientClosed(); } catch(Exception e) { getLog().error("clientClosed", e); }
  }
  
  /**
   * The server connection was opened.  Notify the deviceExts.
   */
  public final void serverOpened()
  {
    BINiagaraDeviceExt[] ext = getNiagaraDeviceExts();
    for(int i=0; i<ext.length; i++)
      try { ext[i].serverOpened(); } catch(Exception e) { getLog().error("serverOpened", e); }
  }
  
  /**
   * The server connection was closed.  Notify the deviceExts.
   */
  public final void serverClosed()
  {
    BINiagaraDeviceExt[] ext = getNiagaraDeviceExts();
    for(int i=0; i<ext.length; i++)
      try { ext[i].serverClosed(); } catch(Exception e) { getLog().error("serverClosed", e); }
  }
  
////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /**
   * Return if client connection is engaged.
   */
  public final boolean isEngaged(String interest)
  {
    // Every call wraps the string in a new StringInterest. Whether an engage and a later disengage
    // with the same string pair up depends on how the client connection compares interests.
    return getClientConnection().isEngaged(toInterest(interest));
  }

  /**
   * Pass to client connection.
   */
  public final void engageNoRetry(String interest)
    throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest));
  }

  /**
   * Pass to client connection.
   */
  public final void engageNoRetry(String interest, long failFastPeriod)
    throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest), failFastPeriod);
  }

  /**
   * Pass to client connection.
   */
  public final void engageRetry(String interest)
    throws Exception
  {
    getClientConnection().engageRetry(toInterest(interest));
  }

  /**
   * Pass to client connection.
   */
  public final void disengage(String interest)
  {
    getClientConnection().disengage(toInterest(interest));
  }

  /**
   * Pass to point client connection.
   */
  public final BValue invokeAction(BOrd componentOrd, String actionName, BValue arg)
    throws Exception
  {
    // Requires a "point" channel of type BPointChannel on the client connection. The target
    // component is sent as its encoded ord string.
    BPointChannel pointChannel = (BPointChannel)getClientConnection().getChannels().get("point", BPointChannel.TYPE);
    return pointChannel.invoke(componentOrd.encodeToString(), actionName, arg);
  }
  
  /** Convert the string to an Interest instance. */
  private final BFoxClientConnection.Interest toInterest(String s)
  {
    return new BFoxClientConnection.StringInterest(s);
  }
 
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Set up the virtual station and comms adapters.
   */
  public final void started()
    throws Exception
  {    
    // create the virtual helpers
    DefaultNiagaraVirtualStationAdapter stationAdapter = new DefaultNiagaraVirtualStationAdapter(this);
    // The comms adapter is built around this same station adapter instance, so the two must be
    // created together.
    getVirtual().setStationAdapter(stationAdapter);
    getVirtual().setCommsAdapter(new FoxNiagaraVirtualCommsAdapter(getClientConnection(), stationAdapter));
  }

////////////////////////////////////////////////////////////////
// Slot-o-matic
////////////////////////////////////////////////////////////////

  /**
   * Rebuid the cached deviceExtension array.
   */
  public final void added(Property property, Context context)
  { 
    // Clearing the cache makes the next getNiagaraDeviceExts() rescan the properties, so a newly
    // added ext gets notified.
    synchronized(this) { exts = null; }
  }
  
  /**
   * Rebuid the cached deviceExtension array.
   */
  public final void removed(Property property, Context context)
  { 
    synchronized(this) { exts = null; }                  
  }

  /**
   * On changes to certain properties, refresh the generated points.
   */
  public final void changed(Property property, Context context)
  { 
    // Ignored until the station is running. A status change is forwarded to the virtual ext, and
    // toggling virtualsEnabled rebuilds the virtual components.
    if (isRunning())
    {
      if (property == status)
      {
        getVirtual().deviceStatusChanged();
      }
      else if (property == virtualsEnabled)
      {
        getVirtual().refresh();
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////
  
  /** {@inheritDoc} */
  protected final IFuture postPing()
  {
    // pingInterest doubles as the lock for pingActive. At most one ping is queued or running per
    // station.
    synchronized(pingInterest)
    {
      // A ping requested while another is active is dropped, and null is returned.
      if (pingActive) return null;
      pingActive = true;
      
      // kick off a ping job using our station worker
      return postAsync(new Invocation(this, ping, null, null));
    }
  }
 
  /** {@inheritDoc} */
  public final void doPing()
  {
    // The outer finally clears pingActive even if the ping throws, so later pings are not blocked.
    try
    {
      // get the client connection
      BFoxClientConnection conn = getClientConnection();
      
      // grab a local reference to current up status
      boolean oldStatusOk = getClientConnection().isConnected();
      
      // if our fox client connection *look* connected, then
      // call pingOk to reset the status so we keep device up;
      // we do this to handle the case where we are in the middle
      // of loading up the database and we already have a
      // connection, but clientOpen hasn't been called yet; this
      // simple check gives us an accurate read on the station
      if (oldStatusOk) pingOk();
      
      // engage the ping interest, which will engage an ipc
      // connection if we don't already have one
      try { conn.engageNoRetry(pingInterest, 0L); }
      catch (Exception e) {}
      finally { conn.disengage(pingInterest); }
    }
    finally
    {            
      // Same lock as postPing(), so the flag is read and cleared atomically against new requests.
      synchronized(pingInterest)
      {
        // we have completed another ping
        pingActive = false;
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////
  
  @Override
  public final boolean historyPollingEnabled() { return false; }

  /**
   * Always reports zero subscribers, consistent with historyPollingEnabled() returning false.
   */
  @Override
  public final int updateHistorySubscriptionCount(int change)
  { 
    return 0; 
  }
  
////////////////////////////////////////////////////////////////
// BIDeviceExt
////////////////////////////////////////////////////////////////

  public final BIcon getIcon()
  { 
    // A station using foxs shows the device icon with a lock badge. Otherwise it shows the plain
    // icon.
    if (getClientConnection().getUseFoxs())
      return secureIcon;
    else
      return icon; 
  }
  
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE;
  public static final BIcon icon = BIcon.std("device.png");
  public static final BIcon secureIcon;

  /**
   * TYPE must be loaded here, before any instance calls getType().
   */
  static
  {
    TYPE = Sys.loadType(BNiagaraStation.class);
    secureIcon = BIcon.make(BIcon.std("device.png"), BIcon.std("badges/lock.png"));
  }
  
////////////////////////////////////////////////////////////////
// Interests
////////////////////////////////////////////////////////////////
  
  /**
   * Empty Ipc interest is used to open a connection if
   * we don't already have one.
   */
  static class PingInterest 
    implements BFoxClientConnection.Interest 
  { 
    /**
     * Carries no data. Only this object's identity ties the ping's engage to its disengage.
     */
    public String toString() { return "PingInterest"; } 
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BFoxClientConnection.Interest pingInterest;    // use to connect
  /**
   * Guarded by pingInterest. True from postPing() until doPing() finishes.
   */
  boolean pingActive;
  /**
   * Null means the ext list must be rebuilt. Cleared under this object's lock.
   */
  BINiagaraDeviceExt[] exts;
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BNiagaraStation() { initFields(); }

  private void initFields()
  {
    // One PingInterest per station, reused for every ping, so disengage releases exactly what the
    // ping engaged.
    this.pingInterest = new PingInterest();
  }

}

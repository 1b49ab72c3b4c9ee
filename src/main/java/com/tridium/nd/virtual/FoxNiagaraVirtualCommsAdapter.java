/*
 * Carries virtual-point work over a Fox client connection to a remote station: full and partial
 * slot discovery, property writes, and proxy action defaults, listing and invocation. Each
 * operation engages the connection with a FoxConnectInterest named by the caller's description and
 * uses a channel looked up from the connection. It disengages in a finally block, so the interest
 * is released even when the work throws. Where versions are gated, the station adapter's stored
 * version is checked before connecting and the connected remote version after: 3.4 for discovery
 * and action listing, 3.5 for writes, 3.7 for partial discovery.
 */
package com.tridium.nd.virtual;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.INiagaraVirtualCommsAdapter;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.util.Version;

public final class FoxNiagaraVirtualCommsAdapter 
  implements INiagaraVirtualCommsAdapter
{

//////////////////////////////////////////////////////////////////
// Virtual Interface
//////////////////////////////////////////////////////////////////

  public final BSlotInfo[] loadSlots(BOrd resource, String engageDesc)
    throws Exception
  {
    BNiagaraVirtualChannel channel = getVirtualChannel();
    BSlotInfo[] slotInfos = new BSlotInfo[0];
    // Set only when the connected remote is 3.5 or later; it decides whether non-component slots
    // keep the writable flag they were discovered with.
    boolean isSupported_ExtensionsV_3_5 = false;

    // getStationVersion returns VERSION_START itself when the stored version string is empty, so
    // an unknown version passes; a stored "3.3" is below 3.4 and throws.
    if (stationAdapter.getStationVersion(VERSION_START).compareTo(VERSION_START) < 0)
      throw new Exception("Remote Station version incorrect (must be 3.4 or greater) (" 
                          + Sys.getStation().getStationName() + ") ->" + stationAdapter.getStationName());
    FoxConnectInterest interest = new FoxConnectInterest(engageDesc);
    try
    {
      connection.engageNoRetry(interest);
      if (connection.getRemoteVersion().compareTo(VERSION_WRITABLE_START) >= 0)
        isSupported_ExtensionsV_3_5 = true;
      slotInfos = channel.discover(resource);
    }
    catch (Exception e)
    {
      // Any failure while engaging or discovering is rethrown with a fixed message naming the
      // local station in place of the original exception.
      throw new Exception("Component removed (" + Sys.getStation().getStationName() + ')');
    }
    finally                                                                                
    {
      connection.disengage(interest);
    }

    // Against a pre-3.5 remote, every non-component slot is forced read-only, matching write(),
    // which refuses remotes below 3.5; component slots are left as discovered.
    for(int i = 0; i < slotInfos.length; i++)
    {
      if ((!isSupported_ExtensionsV_3_5) 
           && (!slotInfos[i].getIsComponent()) 
         )
      slotInfos[i].setIsWritable(false);
    }
    return slotInfos;
  }

  public final BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd resource, BOrd[] virtuals, String engageDesc)
    throws Exception
  {
    //:[0] check remote station version
    Version stationVer = stationAdapter.getStationVersion(VERSION_PARTIAL_DISCOVERY_START);
    // An empty stored version defaults to 3.7 and so passes here; the real remote version is
    // checked again once connected.
    if (stationVer.compareTo(VERSION_PARTIAL_DISCOVERY_START) >= 0)
    {
      //:[1] need a channel
      BNiagaraVirtualChannel channel = getVirtualChannel();
      // The interest name joins the description and station name, e.g. "discover" and station "A"
      // give "discover: A".
      FoxConnectInterest interest = new FoxConnectInterest(new StringBuffer()
                                                           .append(engageDesc).append(": ")
                                                           .append(stationAdapter.getStationName())
                                                           .toString());
      try
      {
        //:[2] open a connection with the remote station
        connection.engageNoRetry(interest);
        // If either version check fails, the method falls through to an empty array rather than
        // throwing.
        if (connection.getRemoteVersion().compareTo(VERSION_PARTIAL_DISCOVERY_START) >= 0)
          return channel.discoverPartial(resource, virtuals);
      }
      finally
      {
        //:[3] disconnect from the remote station
        connection.disengage(interest);
      }
    }
    return nullPartialSlotInfo;
  }

  public final void write(BOrd resource, String name, BValue value, String engageDesc)
    throws Exception
  {
    Version requiredVersion = VERSION_WRITABLE_START;
    // An empty stored version yields requiredVersion, so the first check passes and the real check
    // happens after connecting.
    Version stationVersion = stationAdapter.getStationVersion(requiredVersion);

    if (stationVersion.compareTo(requiredVersion) < 0)
      throw new Exception("Can only write Properties to Stations with version 3.5 and greater (" 
                          + stationAdapter.getStationName() + ") Version: " + stationVersion);

    FoxConnectInterest interest = new FoxConnectInterest(engageDesc);
    boolean isSupported = false;
    try
    {
      connection.engageNoRetry(interest);
      isSupported = (connection.getRemoteVersion().compareTo(requiredVersion) >= 0);
      if (!isSupported)
        throw new Exception("Can only write Properties to Stations with version 3.5 and greater (" 
                            + stationAdapter.getStationName() 
                            + ") Version: " + connection.getRemoteVersion());

      // Only channel failures are rewrapped with a message naming both stations; the version
      // exception above lies outside this inner try, so its own message reaches the caller.
      try
      {
        BPointChannel channel = getPointChannel();
        channel.write(resource, name, value);
      }
      catch (Exception e)
      {
        throw new Exception("Cannot perform write (" + Sys.getStation().getStationName() + " -> " 
                            + stationAdapter.getStationName() + ')');
      }
    } 
    finally
    {
      connection.disengage(interest);
    }
  }

//////////////////////////////////////////////////////////////////
// Proxy Actions
//////////////////////////////////////////////////////////////////

  public final BValue getActionDefault(IProxyActionParent ext, BVirtualAction action, String engageDesc)
    throws Exception
  {
    BPointChannel channel = getPointChannel();
    // Without a point channel, null is returned before the connection is engaged.
    if (channel == null) return null;
    FoxConnectInterest interest = new FoxConnectInterest(engageDesc);
    BValue result = null;
    try
    {
      connection.engageNoRetry(interest);
      result = channel.getActionDefault(ext, action);
    }
    finally
    {
      connection.disengage(interest);
    }
    return result;
  }

  public final BVirtualAction[] loadActions(IProxyActionParent ext, String engageDesc)
    throws Exception
  { 
    BPointChannel channel = getPointChannel();
    // Returns an empty array, not null, both when there is no point channel and when the remote is
    // below 3.4.
    if (channel == null) return nullProxyActions;
    FoxConnectInterest interest = new FoxConnectInterest(engageDesc);
    try
    {
      connection.engageNoRetry(interest);
      if (connection.getRemoteVersion().compareTo(VERSION_START) < 0)
        return nullProxyActions;
      return channel.getActions(ext);
    }
    finally
    {
      connection.disengage(interest);
    }
  }

  public final BValue invokeAction(IProxyActionParent ext, BVirtualAction action, BValue arg, String engageDesc)
    throws Exception
  {
    // Unlike loadActions, no remote-version check is made before invoking.
    BPointChannel channel = getPointChannel();
    if (channel == null) return null;
    FoxConnectInterest interest = new FoxConnectInterest(engageDesc);
    try
    {
      connection.engageNoRetry(interest);
      return channel.invoke(ext, action, arg);
    }
    finally
    {
      connection.disengage(interest);
    }
  }

//////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////

  private final BNiagaraVirtualChannel getVirtualChannel()
  {
    // Looked up by channel name and type on every call rather than kept in a field.
    return (BNiagaraVirtualChannel )connection.getChannels().get(BNiagaraVirtualChannel.CHANNEL_NAME, BNiagaraVirtualChannel.TYPE);
  }

  private final BPointChannel getPointChannel()
  {
    return (BPointChannel )connection.getChannels().get("point", BPointChannel.TYPE);
  }

//////////////////////////////////////////////////////////////////
// Setup 
//////////////////////////////////////////////////////////////////

  final static class FoxConnectInterest implements BFoxClientConnection.Interest
  {
    /**
     * The name is the caller's engage description, exposed through toString.
     */
    public final String toString() { return name; }
    final void setName(String name) { this.name = name; }
    private final void resetName() { name = ""; }

    FoxConnectInterest(String name)
    {
      resetName();
      this.name = name;
    }
    private String name;
  }

  /**
   * Shared zero-length results returned when there is nothing to load or the version is too old.
   */
  private static final BNiagaraVirtualGateway.PartialSlotInfo[] nullPartialSlotInfo = new BNiagaraVirtualGateway.PartialSlotInfo[0];
  private static final BVirtualAction[] nullProxyActions = new BVirtualAction[0];
  /**
   * Thresholds compared against both the stored station version and the connected remote version.
   */
  static final Version VERSION_START = new Version("3.4");
  static final Version VERSION_WRITABLE_START = new Version("3.5");
  static final Version VERSION_PARTIAL_DISCOVERY_START = new Version("3.7");
  private static final FoxLog log = FoxLog.make("fox.niagaraVirtual");
  public final boolean isTraceOn() { return log.isTraceOn(); }
  public final void trace(String msg) { log.trace(msg); }
  public final void message(String msg) { log.message(msg); }
  public final void error(String msg, Exception e) { log.error(msg, e); }
  /**
   * The station adapter supplies the stored version and the station name used in the
   * pre-connection checks and in error messages.
   */
  public FoxNiagaraVirtualCommsAdapter(BFoxClientConnection connection, DefaultNiagaraVirtualStationAdapter stationAdapter)
  {
    this.connection = connection;
    this.stationAdapter = stationAdapter;
  }
  private BFoxClientConnection connection;
  private DefaultNiagaraVirtualStationAdapter stationAdapter;
}

package com.tridium.nd.user;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BSysChannel;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserEvent;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraUserDeviceExt is the device extension associated with a BNiagaraStation.
 * It is responsible for keeping user accounts between a BUserService and a remote
 * station in sync.
 */
public class BNiagaraUserDeviceExt
  extends BDeviceExt
  implements BIStatus, BINiagaraDeviceExt, BFoxClientConnection.Interest
{

  /*-
  class BNiagaraUserDeviceExt
  {
    properties
    {
      syncInEnabled : boolean
        -- Set to true to sync incoming user accounts to the local BUserService from a remote station.
        default { [ false ] }
      syncOutEnabled : boolean
        -- Set to true to sync outgoing user accounts from the local BUserService to a remote station.
        default { [ false ] }
      status : BStatus
        -- Status of this device extension.  See faultCause for reason why this is in fault.
        default { [ BStatus.ok ] } flags { readonly transient }
      faultCause : String
        -- Describes the reason for a fault status.
        default { [ ] } flags { readonly transient }
      syncStrategy : BUserSyncStrategy
        -- Strategy for synchronizing this station's users with the local user service.
        default { [ BUserSyncStrategy.prototypeRequired ] }
      syncRequired : boolean
        -- If set to true a full sync will occur within this station's time window.
        default { [ true ] } flags { readonly }
      syncDelay : BRelTime
        -- The expected time between successive sync operations.
        default { [ BRelTime.makeSeconds( 30 ) ] }
        facets { min=BRelTime.makeSeconds( 1 ) }
      syncRetry : BRelTime
        -- The time to wait before retrying a sync operation that encountered an error.
        default { [ BRelTime.makeMinutes( 5 ) ] }
        facets { min=BRelTime.makeSeconds( 15 ) }
      lastSyncAttempt : BAbsTime
        -- The time when the last sync attempt occurred.
        default { [ BAbsTime.NULL ] }
        facets { showSeconds=true }
        flags { readonly }
      lastSyncSuccess : BAbsTime
        -- The time when the last sync operation completed successfully.
        default { [ BAbsTime.NULL ] }
        facets { showSeconds=true }
        flags { readonly }
    }

    actions
    {
      handleUserEvent( BUserEvent ev )
        -- Invoked when a user event occurs.
      sync()
        -- Invoked to synchronize the user accounts.
    }

  }
  -*/

/*# begin automatically generated code #*/

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code syncInEnabled} property.
   * Set to true to sync incoming user accounts to the local BUserService from a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncInEnabled
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncInEnabled
   */
  public static final Property syncInEnabled = newProperty(0, false, null);
  
  /**
   * Get the {@code syncInEnabled} property.
   * Set to true to sync incoming user accounts to the local BUserService from a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncInEnabled
   */
  public boolean getSyncInEnabled() { return getBoolean(syncInEnabled); }
  
  /**
   * Set the {@code syncInEnabled} property.
   * Set to true to sync incoming user accounts to the local BUserService from a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncInEnabled
   */
  public void setSyncInEnabled(boolean v) { setBoolean(syncInEnabled, v, null); }
  
  /**
   * Slot for the {@code syncOutEnabled} property.
   * Set to true to sync outgoing user accounts from the local BUserService to a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncOutEnabled
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncOutEnabled
   */
  public static final Property syncOutEnabled = newProperty(0, false, null);
  
  /**
   * Get the {@code syncOutEnabled} property.
   * Set to true to sync outgoing user accounts from the local BUserService to a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncOutEnabled
   */
  public boolean getSyncOutEnabled() { return getBoolean(syncOutEnabled); }
  
  /**
   * Set the {@code syncOutEnabled} property.
   * Set to true to sync outgoing user accounts from the local BUserService to a remote station.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncOutEnabled
   */
  public void setSyncOutEnabled(boolean v) { setBoolean(syncOutEnabled, v, null); }
  
  /**
   * Slot for the {@code status} property.
   * Status of this device extension.  See faultCause for reason why this is in fault.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getStatus
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * Status of this device extension.  See faultCause for reason why this is in fault.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * Status of this device extension.  See faultCause for reason why this is in fault.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#status
   */
  public void setStatus(BStatus v) { set(status, v, null); }
  
  /**
   * Slot for the {@code faultCause} property.
   * Describes the reason for a fault status.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getFaultCause
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setFaultCause
   */
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code faultCause} property.
   * Describes the reason for a fault status.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the {@code faultCause} property.
   * Describes the reason for a fault status.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
  /**
   * Slot for the {@code syncStrategy} property.
   * Strategy for synchronizing this station's users with the local user service.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncStrategy
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncStrategy
   */
  public static final Property syncStrategy = newProperty(0, BUserSyncStrategy.prototypeRequired, null);
  
  /**
   * Get the {@code syncStrategy} property.
   * Strategy for synchronizing this station's users with the local user service.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncStrategy
   */
  public BUserSyncStrategy getSyncStrategy() { return (BUserSyncStrategy)get(syncStrategy); }
  
  /**
   * Set the {@code syncStrategy} property.
   * Strategy for synchronizing this station's users with the local user service.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncStrategy
   */
  public void setSyncStrategy(BUserSyncStrategy v) { set(syncStrategy, v, null); }
  
  /**
   * Slot for the {@code syncRequired} property.
   * If set to true a full sync will occur within this station's time window.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncRequired
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncRequired
   */
  public static final Property syncRequired = newProperty(Flags.READONLY, true, null);
  
  /**
   * Get the {@code syncRequired} property.
   * If set to true a full sync will occur within this station's time window.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncRequired
   */
  public boolean getSyncRequired() { return getBoolean(syncRequired); }
  
  /**
   * Set the {@code syncRequired} property.
   * If set to true a full sync will occur within this station's time window.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncRequired
   */
  public void setSyncRequired(boolean v) { setBoolean(syncRequired, v, null); }
  
  /**
   * Slot for the {@code syncDelay} property.
   * The expected time between successive sync operations.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncDelay
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncDelay
   */
  public static final Property syncDelay = newProperty(0, BRelTime.makeSeconds(30), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));
  
  /**
   * Get the {@code syncDelay} property.
   * The expected time between successive sync operations.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncDelay
   */
  public BRelTime getSyncDelay() { return (BRelTime)get(syncDelay); }
  
  /**
   * Set the {@code syncDelay} property.
   * The expected time between successive sync operations.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncDelay
   */
  public void setSyncDelay(BRelTime v) { set(syncDelay, v, null); }
  
  /**
   * Slot for the {@code syncRetry} property.
   * The time to wait before retrying a sync operation that encountered an error.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getSyncRetry
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setSyncRetry
   */
  public static final Property syncRetry = newProperty(0, BRelTime.makeMinutes(5), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(15)));
  
  /**
   * Get the {@code syncRetry} property.
   * The time to wait before retrying a sync operation that encountered an error.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncRetry
   */
  public BRelTime getSyncRetry() { return (BRelTime)get(syncRetry); }
  
  /**
   * Set the {@code syncRetry} property.
   * The time to wait before retrying a sync operation that encountered an error.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#syncRetry
   */
  public void setSyncRetry(BRelTime v) { set(syncRetry, v, null); }
  
  /**
   * Slot for the {@code lastSyncAttempt} property.
   * The time when the last sync attempt occurred.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getLastSyncAttempt
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setLastSyncAttempt
   */
  public static final Property lastSyncAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, BFacets.make(BFacets.SHOW_SECONDS, true));
  
  /**
   * Get the {@code lastSyncAttempt} property.
   * The time when the last sync attempt occurred.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#lastSyncAttempt
   */
  public BAbsTime getLastSyncAttempt() { return (BAbsTime)get(lastSyncAttempt); }
  
  /**
   * Set the {@code lastSyncAttempt} property.
   * The time when the last sync attempt occurred.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#lastSyncAttempt
   */
  public void setLastSyncAttempt(BAbsTime v) { set(lastSyncAttempt, v, null); }
  
  /**
   * Slot for the {@code lastSyncSuccess} property.
   * The time when the last sync operation completed successfully.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#getLastSyncSuccess
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#setLastSyncSuccess
   */
  public static final Property lastSyncSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, BFacets.make(BFacets.SHOW_SECONDS, true));
  
  /**
   * Get the {@code lastSyncSuccess} property.
   * The time when the last sync operation completed successfully.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#lastSyncSuccess
   */
  public BAbsTime getLastSyncSuccess() { return (BAbsTime)get(lastSyncSuccess); }
  
  /**
   * Set the {@code lastSyncSuccess} property.
   * The time when the last sync operation completed successfully.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#lastSyncSuccess
   */
  public void setLastSyncSuccess(BAbsTime v) { set(lastSyncSuccess, v, null); }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code handleUserEvent} action.
   * Invoked when a user event occurs.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#handleUserEvent(BUserEvent parameter)
   */
  public static final Action handleUserEvent = newAction(Flags.HIDDEN, new BUserEvent(), null);
  
  /**
   * Invoke the {@code handleUserEvent} action.
   * Invoked when a user event occurs.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#handleUserEvent
   */
  public void handleUserEvent(BUserEvent parameter) { invoke(handleUserEvent, parameter, null); }
  
  /**
   * Slot for the {@code sync} action.
   * Invoked to synchronize the user accounts.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#sync()
   */
  public static final Action sync = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the {@code sync} action.
   * Invoked to synchronize the user accounts.
   * @see com.tridium.nd.user.BNiagaraUserDeviceExt#sync
   */
  public void sync() { invoke(sync, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraUserDeviceExt.class);
/*# end automatically generated code #*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("user.png");
  public static Log log = Log.getLog("niagara.users");

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Flag to merge a prototype 'onto' a user/account
   */
  public final static int LOCAL_OVERRIDE = 0x10000000;

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the singleton BNiagaraUserDeviceExt of the specified
   * station.
   */
  public static BNiagaraUserDeviceExt getForStation(BNiagaraStation station)
  {
    SlotCursor cursor = station.getProperties();
    // cursor.next(Class) skips to the next property whose value is an instance of that class. The
    // first BNiagaraUserDeviceExt under the station is returned, or null if there is none.
    if (cursor.next(BNiagaraUserDeviceExt.class))
      return (BNiagaraUserDeviceExt)cursor.get();
    return null;
  }

  /**
   * Set a complex and its children to be readonly.  All slot
   * flags are set to read only and all sub-complex are traversed
   * and set recursively.
   */
  public static void setReadonly(BComplex root)
  {
    // The root's own slot in its parent is flagged readonly too, when the root has a parent.
    BComplex parent = root.getParent();
    if (parent != null)
    { // First set the flags on root in parent
      Property p = root.getPropertyInParent();
      int flags = parent.getFlags(p);
      if ((flags & Flags.READONLY) == 0)
        parent.setFlags(p, flags | Flags.READONLY);
    }
    // Traverse down the tree setting flags as we go
    setChildrenReadonly(root);
  }

  /**
   * Driver that traverses the nodes, mutating the related
   * slot flags to be readonly.
   */
  private final static void setChildrenReadonly(BComplex root)
  {
    SlotCursor cursor = root.getProperties();
    while (cursor.next())
    {
      Property p = cursor.property();
      if (!Flags.isReadonly(root, p))
        root.setFlags(p, root.getFlags(p) | Flags.READONLY);
      // Recursion follows only properties whose declared type is BComponent. Other complex values
      // have their slot flagged, but their children are left as they are.
      if (p.getType().is(BComponent.TYPE))
        setChildrenReadonly((BComplex)cursor.get());
    }
  }

////////////////////////////////////////////////////////////////
// BFoxClientConnection.Interest
////////////////////////////////////////////////////////////////

  public void clientOpened() {}
  /**
   * These callbacks do nothing. The extension is an Interest so that doSync can engage and
   * disengage the connection on its own behalf.
   */
  public void clientClosed() {}
  public void serverOpened() {}
  public void serverClosed() {}

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
////////////////////////////////////////////////////////////////

  /**
   * Update status based on underlying device info.
   */
  @Override
  public void updateStatus()
  {
    // checkConfig runs first so that the disabled bit tested below reflects the current
    // configuration.
    checkConfig();

    // When devices connect or reconnect, schedule a sync operation.
    if (!getNiagaraStation().getStatus().isDown() && 
        !getNiagaraStation().getStatus().isDisabled() &&
        !getStatus().isDisabled())
      setSyncRequired(true);

    // Before steady state nothing is scheduled here; for syncOut, atSteadyState schedules the run
    // at that point.
    if (isRunning() && getSyncRequired())
      if (Sys.atSteadyState())
        scheduleSync(false);
  }

  /**
   * The BFoxClientConnection used to perform operations
   * against the station.
   */
  public final BFoxClientConnection getClientConnection()
  {
    return getNiagaraStation().getClientConnection();
  }

  /**
   * The BUserSyncChannel used to perform user sync requests
   * against the remote station.
   */
  public final BUserSyncChannel getClientUserChannel()
  {
    // Looked up by the channel name "usersync" on the station's current client connection.
    return (BUserSyncChannel)getNiagaraStation().getClientConnection().getChannels().get("usersync", BUserSyncChannel.TYPE);
  }

  /**
   * The BSysChannel that manages the Sys subsystem.
   */
  public final BSysChannel getSysChannel()
  {
    return (BSysChannel)getNiagaraStation().getClientConnection().getChannels().get("sys", BSysChannel.TYPE);
  }

////////////////////////////////////////////////////////////////
// Extension Operations
////////////////////////////////////////////////////////////////

  /**
   * Check this extension's configuration, making sure the
   * necessary resources exist and the configuration settings
   * are valid and consistent.  The configuration subject to
   * check here is based on user synchronization and the extension's
   * device configuration.
   */
  public void checkConfig()
  {
    BUserService userService = null;
    // Sys.getService throws ServiceNotFoundException rather than returning null when no user
    // service is installed. The exception is swallowed so that the null check below disables the
    // extension instead of failing.
    try { userService = (BUserService)Sys.getService(BUserService.TYPE); }
    catch (ServiceNotFoundException snfe)
    {
    }
    // The station doesn't support user management, disable and return.
    if (userService == null)
    {
      setStatus(BStatus.makeDisabled(getStatus(), true));
      setFaultCause("UserService not found.");
      return;
    }

    if (!userService.isDistributable())
    { // If the UserService is not distributable, disable.
      setStatus(BStatus.makeDisabled(getStatus(), true));
      setFaultCause(userService.getType().getTypeName()+" does not support distribution of user accounts.");
      return;
    }

    // Make sure that sync in and sync out are not both enabled.
    // Also set the disabled bit if neither sync in nor sync out
    // is enabled.

    boolean fault = false;
    // Each setStatus builds on the current status, so the down, disabled and fault bits are set or
    // cleared independently. With neither syncIn nor syncOut enabled the disabled bit is set;
    // enabling either one clears it.
    setStatus(BStatus.makeDisabled(getStatus(), !(getSyncInEnabled() || getSyncOutEnabled())));
    if (getSyncInEnabled() && getSyncOutEnabled())
    {
      setStatus(BStatus.makeFault(getStatus(), true));
      setFaultCause("syncIn and syncOut cannot be enabled for the same station.");
      fault = true;
    }

    if (!fault)
    {
      // Clearing fault here also clears a fault that doSync set after a failed sync. The next
      // checkConfig, whether from syncComplete, a writable property change or updateStatus,
      // therefore returns the status to non-fault.
      setStatus(BStatus.makeFault(getStatus(), false));
      setFaultCause("");
    }

    // Check down status.
    BNiagaraStation station = getNiagaraStation();
    if (station != null)
    {
      setStatus(BStatus.makeDown(getStatus(), station.isDown()));
    }
  }

  /**
   * Get a user prototype by name.  As a special case
   * the method accepts a zero length name when
   * default prototype checking is being used.  In this case
   * the default prototype is returned.
   */
  public BUser getPrototype(String prototypeName)
  {
    // This method handles both cases of proto name lookup
    // using user defined strategies and using the default
    // user prototype.
    
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    // An empty name returns the default prototype only under useDefaultPrototype. prototypeName
    // must be non-null because length() is called on it directly. Sys.getService throws when no
    // user service exists.
    if ((prototypeName.length() == 0) && (getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype))
      return userService.getUserPrototypes().getDefaultPrototype();
    
    BUser proto = (BUser)userService.getUserPrototypes().get(prototypeName);
    // Under prototypeRequired a missing prototype yields null, which callers treat as an unknown
    // prototype: getOutOfSync removes or skips the user, and applyPrototype leaves it unchanged.
    if ((proto == null) && (getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype))
      proto = userService.getUserPrototypes().getDefaultPrototype();

    return proto;
  }

  /**
   * Get a list of UserState info array<br>
   * This method is called from the server sync job.
   */
  public UserStatus[] getUserStatus(String[] protoNames)
  {
    // Check for a magic prototype name, meaning request all networked
    // users, as is done when the system default prototype is used,
    // rather than individual prototypes.
    boolean allNetUsers = false;
    for (int i = 0; i < protoNames.length; ++i)
    {
      // "*" is the name syncFromRemote sends under useDefaultPrototype. One occurrence anywhere in
      // protoNames selects every networked user regardless of prototype.
      if (protoNames[i].equals("*"))
      {
        allNetUsers = true;
        break;
      }
    }

    Array users = new Array(UserStatus.class);
    String userProto;
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    SlotCursor cursor = userService.getProperties();
    while (cursor.next(BUser.class))
    {
      BUser user = (BUser)cursor.get();

      // Skip non-networked users.
      if (!user.getNetworkUser()) 
        continue;

      // If all networked users are requested then be sure to
      // build the state object for this user.
      if (allNetUsers)
      {
        users.add(new UserStatus(user));
        continue;
      }

      // Otherwise, check the user's prototype name to see if it will
      // be included in our response.
      userProto = user.getPrototypeName();

      // If the user's prototype name is empty, skip it.
      if (userProto.length() == 0) 
        continue;

      // A user is included at most once, even if its prototype name appears several times in
      // protoNames.
      for (int i = 0; i < protoNames.length; ++i)
      {
        if (protoNames[i].equals(userProto))
        {
          // Got it, build the user state object for this user.
          users.add(new UserStatus(user));
          break;
        }
      }
    }

    // The cast holds because the Array was built with the UserStatus class, so trim yields a
    // UserStatus[] sized to its contents.
    return (UserStatus[]) users.trim();
  }

  /**
   * Get a list of users that are out of sync.<br>
   * This method is only valid for client side sync jobs.
   */
  public UserStatus[] getOutOfSync(UserStatus[] remoteStatus)
  {
    // This method must only run on the client sync job.
    if (!getSyncInEnabled())
    {
      // This side requires syncIn. Called with syncIn disabled it throws UserSyncException,
      // whereas syncUser returns silently.
      throw new UserSyncException("User synchronization is disabled. (syncIn)");
    }

    // Set up a map of the remote user status objects by user name.
    HashMap userMap = new HashMap();
    // If remoteStatus holds duplicate user names, the last entry wins.
    for (int i = 0; i < remoteStatus.length; ++i)
      userMap.put(remoteStatus[i].getUserName(), remoteStatus[i]);

    // Create a list of users we will need to remove from
    // the local user service.  This will include users
    // that no longer exist, and users whose prototype
    // is missing or has changed.
    ArrayList toRemove = new ArrayList(16);

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    SlotCursor cursor = userService.getProperties();
    while (cursor.next(BUser.class))
    {
      // Skip frozen users.
      if (cursor.property().isFrozen())
        continue;
      
      BUser localUser = (BUser)cursor.get();

      // If the user is not a networked user,
      // forget it.
      if (!localUser.getNetworkUser())
        continue;
      
      // See if the server has a matching representation.
      // If not, then kill the local user.
      UserStatus remUser = (UserStatus)userMap.get(localUser.getName());
      if (remUser == null)
      { // It no longer exists on the server, nuke it.
        // Removals are collected here and applied after the cursor walk, so the user service's
        // slots do not change while the cursor iterates them.
        toRemove.add(cursor.property());
        continue;
      }

      // If this user belongs to an unknown prototype, then
      // we'll block a sync to avoid allowing this user into
      // our user service (because it may contain privs that
      // are not what we expect).
      if (getSyncStrategy() == BUserSyncStrategy.prototypeRequired)
      {
        // Look to see if the local prototype for this user
        // exists.  If not, kill the user now.
        BUser proto = getPrototype(remUser.getPrototypeName());
        // This applies only under prototypeRequired. Under useDefaultPrototype, getPrototype falls
        // back to the default prototype, so an unknown prototype name does not remove the user.
        if (proto == null)
        {
          toRemove.add(cursor.property());
          continue;
        }
      }

      // If the protoype name has changed for a local user
      // nuke it so we can resync it down later this same run.
      if (!remUser.getPrototypeName().equals(localUser.getPrototypeName()))
        toRemove.add(cursor.property());
    }

    // Whack any users that should not exist at this time.
     for (Iterator i=toRemove.iterator(); i.hasNext();)
      userService.remove((Property)(i.next()));

    // Find users that are not in sync.  If a user is
    // out of sync between client and server then add it
    // to the outOfSync list to be passed to the caller.
    Array outOfSync = new Array(UserStatus.class);
    // Users removed above are now absent from the user service, so they come back as null and are
    // listed out of sync. This same run then fetches them again. HashMap iteration order is
    // unspecified, so the order of the result is too.
    for (Iterator i=userMap.values().iterator(); i.hasNext();)
    {
      // This local status hides the status property slot for the rest of the loop body.
      UserStatus status = (UserStatus)i.next();
      
      // Look to see if the user exists, either before
      // or after a possible removal above.
      BUser localUser = (BUser)userService.get(status.getUserName());

      // If we're using prototype locking, then we need to check
      // to see if the prototype is available locally.  If it's
      // not (and we're not falling back on the default prototype)
      // then we cannot list the user out of sync, this is to
      // prevent the user account from accidentally rolling in on
      // us within the context of the user service.
      BUser proto = getPrototype(status.getPrototypeName());
      // A user skipped here is not fetched. If it was removed above, it is also no longer kept
      // locally.
      if ((getSyncStrategy() == BUserSyncStrategy.prototypeRequired) &&
        (proto == null))
      {
        continue;
      }

      // The user is out of sync if the user does
      // not exist, the version doesn't match, or
      // if the prototype versions don't match (in the case
      // that a prototype was found).
      if ((localUser == null) ||
        (!localUser.getVersion().equals(status.getVersion())) ||
        ((proto != null) && 
        (!localUser.getPrototypeVersion().equals(proto.getVersion()))))
      {
        outOfSync.add(status);
      }
    }

    return (UserStatus[]) outOfSync.trim();
  }

  /**
   * Synchronize the incoming user account information
   * with the local BUserService.  This method is invoked on
   * the server side sync job.
   */
  public void syncUser(String userName, BUser incomingUser)
  {
    // Without syncIn, incoming users are ignored silently.
    if (!getSyncInEnabled())
      return;

    // Lookup the local user.  If the user does not exist
    // then add the incoming user.
    BUserService userSvc = (BUserService)Sys.getService(BUserService.TYPE);
    BUser localUser = (BUser)userSvc.get(userName);
    if (localUser == null)
    { // Add the incomingUser to the BUserService.
      addUser(userName, incomingUser);
    }
    else
    { // Update the user in the BUserService.
      updateUser(localUser, incomingUser);
    }
  }

  /**
   * Possibly transform the incoming user from its prototype, 
   * then add it to the BUserService.
   */
  private final void addUser(String userName, BUser newUser)
  {
    // Apply the prototype specified by the user object, if the
    // remote station allows us to use it.
    applyPrototype(newUser);

    // Mark the user account on our system as something
    // that cannot be edited, it is owned by the remote station.
    BUserSyncExt ext = new BUserSyncExt();
    ext.setSourceStation(getDevice().getSlotPathOrd());
    // An incoming syncExt is replaced rather than duplicated, so the stored source station is
    // always this extension's device.
    Property p = newUser.getProperty("syncExt");
    if (p == null)
      newUser.add("syncExt", ext, Flags.READONLY);
    else
      newUser.set(p, ext);

    // The whole user tree is made readonly before it enters the user service, marking it as owned
    // by the source station.
    setReadonly(newUser);
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    // syncUser calls this only after finding no slot named userName, so the add does not clash
    // with an existing slot.
    userService.add(userName, newUser, Flags.READONLY);
  }

  /**
   * Possibly transform the incoming user from its prototype, then
   * update this user's state to match the incoming user.
   */
  private final void updateUser(BUser existing, BUser sync)
  {
    // Apply the prototype specified by the user,
    // according to the rules of the prototype variable
    // privileges.
    applyPrototype(sync);

    // Set the user's sync extension, pointing at the source station.
    BUserSyncExt ext = new BUserSyncExt();
    ext.setSourceStation(getDevice().getSlotPathOrd());
    Property p = sync.getProperty("syncExt");
    if (p == null)
      sync.add("syncExt", ext, Flags.READONLY);
    else
      sync.set(p, ext);

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

    // sync will just set over the users existing permissions
    p = userService.getProperty(existing.getName());
    // Frozen user slots in the service are left writable; only dynamic ones get the readonly tree.
    if (!p.isFrozen())
      setReadonly(sync);

    // The incoming user replaces the existing one as a whole. Nothing from the existing user is
    // merged in.
    userService.set(p, sync);
  }

  /**
   * When synchronizing a BUser, the user's prototype
   * is used to set the properties marked as local override
   * and to cull mix-ins not present in the prototype.
   * Apply these values now.
   */
  public void applyPrototype(BUser user)
  {
    // This mutates the user passed in, which addUser and updateUser then store.
    BUser proto = getPrototype(user.getPrototypeName());

    // If no prototype exists, leave the user unchanged.
    if (proto == null)
      return;

    // Go through the proto, sensing the variable access bit to determine
    // if there is local override.  If local override exists, set the property
    // in the user from the prototype.
    SlotCursor cursor = proto.getProperties();
    Property p;
    while (cursor.next())
    {
      p = cursor.property();
      if (isLocalOverride(proto, p))
        setFrom(proto, user, p); // Set the local override from the proto.
    }

    // If a mix-in exists which cannot be found
    // in the protoype, then the user has a variable mix-in that
    // should be removed from the user.
    cursor = user.getProperties();
    Array delMixIns = new Array();
    while (cursor.next())
    {
      p = cursor.property();
      // If the property is frozen, then skip it.
      if (p.isFrozen())
        continue;

      // Only dynamic mix-ins reach this test, since frozen properties are skipped above. Deletion
      // waits until the cursor walk ends.
      if (p.getType().is(BIMixIn.TYPE))
      {
        Property fromProto = proto.getProperty(p.getName());
        if (fromProto != null)
          continue;
        else  // Mark this property for deletion.
          delMixIns.add(p);
      }
    }

    // Cull variable mix-ins that should not exist.
    for (int i=0; i<delMixIns.size(); ++i)
      user.remove((Property)delMixIns.get(i));

    // Save the prototype version to the user.
    user.setPrototypeVersion(proto.getVersion());
  }

  /**
   * Is this property a variable, or local override property? (based on the 
   * LOCAL_OVERRIDE bit of the slot flags).
   */
  final private boolean isLocalOverride(BComponent parent, Slot slot)
  {
    // Tested against the prototype's slot flags; setFrom clears the same bit on the user's slot.
    int access = parent.getFlags(slot);
    boolean isLocal = false;
    if((access & LOCAL_OVERRIDE) != 0)
    {
      isLocal = true;
    }
    return isLocal;
  }

  /**
   * Set the local user from the proto value or the sync value.
   */
  private final void setFrom(BUser fromUser, BUser toUser, Property p)
  {
    // A frozen property is the same Property object on every BUser, so p can address both sides. A
    // dynamic property belongs to the prototype alone, so the target slot is looked up by name on
    // the user.
    Property fp = p;
    Property tp = p;

    // If the property is dynamic, look up the target's
    // property with the same name.
    if (!fp.isFrozen())
    {
      tp = toUser.getProperty(fp.getName());
    }

    // Sync the value from the prototype, based on the type access.
    switch(p.getTypeAccess())
    {
      // Type access codes not listed here throw IllegalStateException, which aborts
      // applyPrototype. After the value is copied, the LOCAL_OVERRIDE bit is cleared on the user's
      // slot.
      case 0: // boolean
      {
        toUser.setBoolean(tp, fromUser.getBoolean(fp));
        break;
      }
      case 2: // int
      {
        toUser.setInt(tp, fromUser.getInt(fp));
        break;
      }
      case 3: // long
      {
        toUser.setLong(tp, fromUser.getLong(fp));
        break;
      }
      case 4: // float
      {
        toUser.setFloat(tp, fromUser.getFloat(fp));
        break;
      }
      case 5: // double
      {
        toUser.setDouble(tp, fromUser.getDouble(fp));
        break;
      }
      case 6: // String
      {
        toUser.setString(tp, fromUser.getString(fp));
        break;
      }
      case 7: // other values
      {
        BValue fv = fromUser.get(fp);
        BValue tv = toUser.get(tp);
        // A copy is set when the classes differ or the value is simple, so the prototype's own
        // instance stays in the prototype. Complex values of the same class are copied into the
        // user's existing instance in place.
        if ((tv.getClass() != fv.getClass()) || tv.isSimple())
          toUser.set(tp,fv.newCopy()); // Mismatch type, must clone to target
        else
        {
          BComplex tc = tv.asComplex();
          BComplex fc = fv.asComplex();
          tc.copyFrom(fc);
        }
        break;
      }
      default:
      {
        throw new IllegalStateException();
      }
    }

    // Clear the local override bit on the target property.
    toUser.setFlags(tp, toUser.getFlags(tp) & ~LOCAL_OVERRIDE);
  }

////////////////////////////////////////////////////////////////
// Service Callbacks
////////////////////////////////////////////////////////////////

  //////////////////////////////////////
  /* Called when service is started. */
  //////////////////////////////////////
  
  public void started()
  {
    // Status must be computed before deciding whether to link to the user service events.
    checkConfig();
    
    // Only link to the user service if we're not in the
    // disabled state...
    if (!getStatus().isDisabled())
      linkToService();

    // At start only syncOut schedules directly. A syncIn extension gets its first sync from
    // updateStatus or a property change.
    if (getSyncOutEnabled() && getSyncRequired())
      if (Sys.atSteadyState())
        scheduleSync(false);
  }

  /////////////////////////////////////////////
  /* Called just after the Sys subsystem has */
  /* achieved steady state operation.        */
  /////////////////////////////////////////////
  public void atSteadyState()
  {
    if (getSyncOutEnabled() && getSyncRequired())
      scheduleSync(false);
  }

  ////////////////////////////////////
  /* Called when service is stopped. */
  ////////////////////////////////////

  public void stopped()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  //////////////////////////////////////////////////
  /* Special processing for these property slots. */
  //////////////////////////////////////////////////
  public void changed(Property p, Context cx)
  {
    // Nothing is acted on until the extension is running; started performs the first checkConfig.
    if (!isRunning())
      return;

    // Readonly slots such as status, faultCause, syncRequired and the two timestamps skip
    // checkConfig. This keeps checkConfig from re-entering itself, since it writes status and
    // faultCause. It also keeps doSync from triggering a recheck with each timestamp it records.
    if (!Flags.isReadonly(this, p))
      checkConfig();

    // The status slot is readonly, so checkConfig did not run for it; its change only links or
    // unlinks the user service events.
    if (p == status)
    {
      if (getStatus().isDisabled())
        unlinkFromService();
      else
        linkToService();
    }

    // checkConfig has already run above, so a change that resolves a configuration fault is acted
    // on in this same call. While the fault remains, property changes schedule nothing.
    if (getStatus().isFault())
      return;

    // Setting syncRequired true from any source, such as user events, reconnects or a strategy
    // change, reaches here and schedules a run after syncDelay.
    if (p == syncRequired)
    {
      if (getSyncRequired())
        scheduleSync(false);
      else
        cancelSync();
    }
    else if (p == syncOutEnabled)
    {
      if (getSyncOutEnabled() && getSyncRequired())
        scheduleSync(false);
    }
    else if (p == syncInEnabled)
    {
      if (getSyncInEnabled() && getSyncRequired())
        scheduleSync(false);
    }
    else if (p == syncDelay)
    {
      // Only a pending sync is rescheduled with the new delay. With nothing pending, the new value
      // applies at the next schedule.
      if (ticket != null)
        scheduleSync(false);
    }
    else if (p == syncStrategy)
      setSyncRequired(true);
  }

  ///////////////////////////////////////////////////
  /* Override Post to handle sync ticket callback. */
  ///////////////////////////////////////////////////
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // sync carries Flags.ASYNC, so its invocations, including those fired by the Clock ticket,
    // arrive here. They are queued on the station's worker and run later, and the caller gets null
    // rather than a future. With no parent device the request is dropped.
    if (action == sync)
    {
      BNiagaraStation station = (BNiagaraStation)getDevice();
      if (station != null)
        station.getWorker().postAsync(new Invocation(this, action, arg, cx));
      return null;
    }
    else
    {
      return super.post(action, arg, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Sync
////////////////////////////////////////////////////////////////

  /**
   * Handler for user managment events.<br>
   * Note: We don't need to determine the network
   * status of the user.  This is because we support
   * unrepresented users that are managed by the network
   * (not managed by the station).  If a user removes
   * a prototype from the list of all prototypes, we still
   * need to sync to bring the endpoint in line with current
   * prototypes (so we don't care if the prototype changed
   * for a local user).
   */
  public void doHandleUserEvent(BUserEvent ev)
  {
    // Just toss out a sync required when a userevent comes in
    // we'll aggregate them together when available.
    setSyncRequired(true);
  }

  /**
   * Link to the user and user prototype service
   * for management change events.
   */
  private final void linkToService()
  {
    // Don't link twice!
    if (get("serviceLink") != null)
      return;

    // Both links drive handleUserEvent, which only marks syncRequired; the guard above tests only
    // serviceLink.
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BUserPrototypes prototypes = userService.getUserPrototypes();
    linkTo("serviceLink", userService, BUserService.userEvent, handleUserEvent);
    linkTo("serviceProtoLink", prototypes, BUserPrototypes.userEvent, handleUserEvent);
  }

  /**
   * Unlink from service events. Used when this
   * extension has been disabled.
   */
  private final void unlinkFromService()
  {
    Property p = getProperty("serviceLink");
    if (p != null)
      remove(p);
    p = getProperty("serviceProtoLink");
    if (p != null)
      remove(p);
  }

  /**
   * Perform the sync task.
   */
  public void doSync()
  {
    // The pending ticket is dropped first so a scheduled run cannot start a second sync after this
    // one. The early returns below therefore leave nothing scheduled.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }

    if (!(getSyncInEnabled() || getSyncOutEnabled()))
      return;

    // Return here if the station is disabled.
    BNiagaraStation station = getNiagaraStation();
    if (station.getStatus().isDisabled())
      return;

    // Return here if the station is down.
    if (station.getStatus().isDown())
      return;

    // Stamped only after the enable, disabled and down checks pass, so skipped runs leave
    // lastSyncAttempt unchanged.
    setLastSyncAttempt(BAbsTime.now());

    // Connect with the Fox subsystem, engaging the
    // connection as needed to retrieve the Fox channels
    // we need to perform a sync operation.
    BFoxClientConnection conn = getClientConnection();
    try
    {
      conn.engageNoRetry(this);

      // syncOut takes precedence when both are enabled, a combination checkConfig marks as a
      // fault.
      if (getSyncOutEnabled()) syncToRemote();
      else if (getSyncInEnabled()) syncFromRemote();

      // syncComplete clears syncRequired and reruns checkConfig, which removes a fault left by an
      // earlier failed attempt.
      syncComplete();
    }
    catch(Exception ex)
    {
      log.error("Cannot sync users with remote station.", ex);
      setStatus(BStatus.makeFault(getStatus(), true));
      String message = ex.getMessage();
      if (message == null)
        message = ex.toString();
      setFaultCause(message);
      // A failed run retries after syncRetry (default 5 minutes, minimum 15 seconds) rather than
      // syncDelay.
      scheduleSync(true);
    }
    // Released outside the try so that both success and failure disengage. The isEngaged test
    // covers engageNoRetry having thrown before engaging.
    if (conn.isEngaged(this))
      conn.disengage(this);
  }

  /**
   * Schedule a sync operation.
   */
  public void scheduleSync(boolean retry)
  {
    // At most one ticket is pending, and rescheduling restarts the wait. The defaults are 30
    // seconds normally and 5 minutes for a retry.
    if (ticket != null)
      ticket.cancel();
    ticket = Clock.schedule(this, retry ? getSyncRetry() : getSyncDelay(), sync, null);
    if (log.isTraceOn())
      log.trace("sync scheduled for " + getDevice().getName());
  }

  /**
   * Cancel any pending sync.
   */
  public void cancelSync()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
      if (log.isTraceOn())
        log.trace("sync cancelled for " + getDevice().getName());
    }
  }

  /**
   * Perform the sync operation to a remote station.
   */
  final private void syncToRemote()
    throws Exception
  {
    // Overwrite the remote station's user service with
    // the modified objects in the local user service.
    if (log.isTraceOn())
      log.trace("sync users to " + getDevice().getName());

    BUserSyncChannel channel = getClientUserChannel();

    // Start the synchronzation.
    channel.startSync(true);

    // Prepare an array for the local users and obtain the service
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

    // Build up a collection of UserStatus objects for each of the local
    // networked users so that we can send version info.
    Array localStatus = new Array(UserStatus.class,
                           userService.getSlotCount());
    // Only networked users are sent, so the remote side sees only those accounts.
    SlotCursor cursor = userService.getProperties();
    while (cursor.next(BUser.class))
    {
      BUser user = (BUser)cursor.get();
      // Drop all non-networked users.
      if (!user.getNetworkUser())
        continue;
      // cursor.get() returns the same user as above.
      localStatus.add(new UserStatus((BUser)cursor.get()));
    }
    // Get the array of user status objects.
    UserStatus[] localUsers = (UserStatus[]) localStatus.trim();

    // Ask the remote station to determine which users
    // are out of sync and should be updated from the local
    // user service.
    UserStatus[] outOfSync = channel.getOutOfSync(localUsers);

    // Looking for some return from the server to be listed?
    if (outOfSync.length != 0)
    {
      // This is the batch of users to update.
      BUser user;
      Array batch;

      // If we have users to update, then build an array of local users
      // to update the station with, up to 10 per batch.
      for (int i=0; i<outOfSync.length; ++i)
      {
        user = null;
        // Batched as in syncFromRemote, at most 10 users per updateUsers call; i is advanced only
        // after a user is added.
        batch = new Array(BUser.class);
        // Build the current BUser batch.
        for (int j=0; j<10 && i<outOfSync.length; ++j)
        {
          UserStatus state = outOfSync[i];

          // Grab the local user (and continue if the local user no longer exists).
          user = (BUser)userService.get(state.getUserName());
          // A user deleted locally since the status list was built is left out of the batch.
          if (user == null)
            continue;

          batch.add(user);

          // Increment the loop variable to the last row in the batch (point
          // to the last item to include in the batch, for (int i=0...)
          // will then increment the index once more).
          if (j + 1 < 10)
            i++;
        }
        // With 23 out-of-sync users that all still exist locally, three calls carry 10, 10 and 3
        // users.
        channel.updateUsers((BUser[]) batch.trim());
      }
    }

    // Tell the remote station the sync operation is complete.
    channel.endSync();
  }

  /**
   * Perform the sync operation from a remote station.
   */
  final private void syncFromRemote()
    throws Exception
  {
    if (log.isTraceOn())
      log.trace("sync users from " + getDevice().getName());

    // Overwrite the local user service with the modified
    // objects in the remote user service.
    BUserSyncChannel channel = getClientUserChannel();

    // Start the synchronization.
    channel.startSync(false);

    // Get the local BUserService, this will contain our list of
    // all prototypes.
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

    // Obtain a list of all the prototypes available to this station.
    String[] protoNames = null;
    // The names sent decide which remote users come back: all local prototype names, or "*" for
    // every networked user under useDefaultPrototype. Any other strategy fails the sync.
    if (getSyncStrategy() == BUserSyncStrategy.prototypeRequired)
      protoNames = userService.getUserPrototypes().getPrototypeNames();
    else if (getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype)
      protoNames = new String[] {"*"};
    else
      throw new UserSyncException("Unsupported sync strategy: " + getSyncStrategy());

    // Query the remote station for a listing of all the users
    // associated with all prototypes known to the local station.
    UserStatus[] remoteUsers = channel.getUserStatus(protoNames);

    // Call getOutOfSync.  The return value from this call will
    // be a list of users which are out of sync
    // with the remote instance of the user, so we should get
    // these updates from the remote station.
    UserStatus[] outOfSync = getOutOfSync(remoteUsers);

    // Looking for some return from the server to be listed?
    if (outOfSync.length != 0)
    {
      // This is the batch of user status objects to request.
      Array batch;

      // If we have users to update, then request them from the
      // remote station, up to 10 per batch.
      for (int i=0; i<outOfSync.length; ++i)
      {
        // Batches hold at most 10 entries. The inner loop advances i after each entry except the
        // tenth, and the outer ++i moves past that one. With 23 entries out of sync the batches
        // hold indexes 0-9, 10-19 and 20-22.
        batch = 
        new Array(UserStatus.class);
        // Build the current UserStatus batch.
        for (int j=0; j<10 && i<outOfSync.length; ++j)
        {
          UserStatus state = outOfSync[i];
          batch.add(state);

          // Increment the loop variable i to the last row in the
          // batch (point to the last item to include in the batch,
          // the for (int i=0...) expression will then increment
          // the index once more).
          if (j + 1 < 10)
            i++;
        }
        
        // Update the users in the current batch
        channel.updateUsersFromServer((UserStatus[]) batch.trim());
      }
    }

    // Tell the server the sync operation is complete.
    channel.endSync();
  }

  ///////////////////////////////////////////////
  /* Perform actions after sync is complete.   */
  ///////////////////////////////////////////////
  public void syncComplete()
  {
    setSyncRequired(false);
    setLastSyncSuccess(BAbsTime.now());
    checkConfig();
  }

  /////////////////////////////////////////////////////
  /* Return the station associated with this device. */
  /////////////////////////////////////////////////////
  final private BNiagaraStation getNiagaraStation()
  {
    // Null when the extension has no parent.
    return (BNiagaraStation)getParent();
  }

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Clock.Ticket ticket;

}

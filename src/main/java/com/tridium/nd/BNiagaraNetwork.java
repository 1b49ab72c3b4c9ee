package com.tridium.nd;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.alarm.BAlarmChannel;
import com.tridium.nd.history.BArchiveChannel;
import com.tridium.nd.point.BNiagaraTuningPolicyMap;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BScheduleChannel;
import com.tridium.nd.spy.SpyIndex;
import com.tridium.nd.sysdef.BBogProvider;
import com.tridium.nd.sysdef.BLocalSysDefStation;
import com.tridium.nd.sysdef.BSysDefChannel;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.nd.user.BUserSyncChannel;
import com.tridium.nd.virtual.BNiagaraVirtualChannel;
import com.tridium.nd.virtual.BNiagaraVirtualNetworkExt;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraNetwork;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.spy.Spy;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraNetwork is the network/driver implementation for station to
 * station communications.  It is the container for remote station components representing
 * the stations we are communicating with.
 *
 * @see BNiagaraStation
 */
public final class BNiagaraNetwork
  extends BDeviceNetwork
  implements BIService, NiagaraNetwork,BINiagaraNetwork
{
  /*-
  class BNiagaraNetwork
  {
    properties
    {
      localStation : BLocalSysDefStation
        -> new BLocalSysDefStation()
      sysDefProvider : BSysDefProvider
        -> new BBogProvider()
      foxService : BNiagaraFoxService
        -> new BNiagaraFoxService()
      tuningPolicies : BNiagaraTuningPolicyMap
        -> new BNiagaraTuningPolicyMap()
      historyPolicies : BHistoryNetworkExt
        -> new BHistoryNetworkExt()
      workers : BCyclicThreadPoolWorker
        -> new BCyclicThreadPoolWorker("NiagaraNetwork:SharedWorkers", Integer.MAX_VALUE)
      virtualPolicies : BNiagaraVirtualNetworkExt
        -> new BNiagaraVirtualNetworkExt()
    }

    actions
    {
      resetAllConnections()
      submitStationDiscoveryJob() : BOrd
      rebuildStationMap()
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "localStation"
  
  /**
   * A slot for holding information that persists about the local station
   * interacting with the Niagara Network driver.
   */
  public static final Property localStation = newProperty(0, new BLocalSysDefStation(), null);
  public final BLocalSysDefStation getLocalStation() { return (BLocalSysDefStation)get(localStation); }
  public final void setLocalStation(BLocalSysDefStation v) { set(localStation, v, null); }
  
  //endregion Property "localStation"

  //region Property "sysDefProvider"
  
  /**
   * The provider used to create SysDef sessions.
   */
  public static final Property sysDefProvider = newProperty(0, new BBogProvider(), null);
  public final BSysDefProvider getSysDefProvider() { return (BSysDefProvider)get(sysDefProvider); }
  public final void setSysDefProvider(BSysDefProvider v) { set(sysDefProvider, v, null); }
  
  //endregion Property "sysDefProvider"

  //region Property "foxService"
  
  /**
   * The BNiagaraFoxService for the fox service that works with the niagara
   * network
   */
  public static final Property foxService = newProperty(0, new BNiagaraFoxService(), null);
  public final BNiagaraFoxService getFoxService() { return (BNiagaraFoxService)get(foxService); }
  public final void setFoxService(BNiagaraFoxService v) { set(foxService, v, null); }
  
  //endregion Property "foxService"

  //region Property "tuningPolicies"
  
  /**
   * The tuning policies for the points in this network.
   */
  public static final Property tuningPolicies = newProperty(0, new BNiagaraTuningPolicyMap(), null);
  public final BNiagaraTuningPolicyMap getTuningPolicies() { return (BNiagaraTuningPolicyMap)get(tuningPolicies); }
  public final void setTuningPolicies(BNiagaraTuningPolicyMap v) { set(tuningPolicies, v, null); }
  
  //endregion Property "tuningPolicies"

  //region Property "historyPolicies"
  
  /**
   * The history policies for this network.
   */
  public static final Property historyPolicies = newProperty(0, new BHistoryNetworkExt(), null);
  public final BHistoryNetworkExt getHistoryPolicies() { return (BHistoryNetworkExt)get(historyPolicies); }
  public final void setHistoryPolicies(BHistoryNetworkExt v) { set(historyPolicies, v, null); }
  
  //endregion Property "historyPolicies"

  //region Property "workers"
  
  /**
   * Shared thread pool for network jobs.
   */
  public static final Property workers = newProperty(0, new BCyclicThreadPoolWorker("NiagaraNetwork:SharedWorkers", Integer.MAX_VALUE), null);
  public final BCyclicThreadPoolWorker getWorkers() { return (BCyclicThreadPoolWorker)get(workers); }
  public final void setWorkers(BCyclicThreadPoolWorker v) { set(workers, v, null); }
  
  //endregion Property "workers"

  //region Property "virtualPolicies"
  
  /**
   * Niagara specific features for Virtual history collection
   */
  public static final Property virtualPolicies = newProperty(0, new BNiagaraVirtualNetworkExt(), null);
  public final BNiagaraVirtualNetworkExt getVirtualPolicies() { return (BNiagaraVirtualNetworkExt)get(virtualPolicies); }
  public final void setVirtualPolicies(BNiagaraVirtualNetworkExt v) { set(virtualPolicies, v, null); }
  
  //endregion Property "virtualPolicies"

  //region Action "resetAllConnections"
  
  /**
   * Invoke resetAllConnections action.
   */
  public static final Action resetAllConnections = newAction(Flags.CONFIRM_REQUIRED | Flags.ASYNC, null);
  public final void resetAllConnections() { invoke(resetAllConnections, null, null); }
  
  //endregion Action "resetAllConnections"

  //region Action "submitStationDiscoveryJob"
  
  /**
   * Invoke submitStationDiscoveryJob action.
   */
  public static final Action submitStationDiscoveryJob = newAction(0, null);
  public final BOrd submitStationDiscoveryJob() { return (BOrd)invoke(submitStationDiscoveryJob, null, null); }
  
  //endregion Action "submitStationDiscoveryJob"

  //region Action "rebuildStationMap"
  
  /**
   * Invoke rebuildStationMap action.
   */
  public static final Action rebuildStationMap = newAction(Flags.HIDDEN | Flags.ASYNC, null);
  public final void rebuildStationMap() { invoke(rebuildStationMap, null, null); }
  
  //endregion Action "rebuildStationMap"

  //region Type

  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNiagaraNetwork()
  {
    // The station map starts out unbuilt and is filled when the network starts or when a lookup
    // first needs it.
    clearStations();
  }
  public final Type getDeviceType()
  {
    return BNiagaraStation.TYPE;
  }
  
  /**
   * Return BNiagaraStationFolder.TYPE.
   */
  public final Type getDeviceFolderType()
  {
    return BNiagaraStationFolder.TYPE;
  }
  
  /**
   * Return "niagaraDriver".
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "niagaraDriver");
  }

  /**
   * Get the station with the specified name.
   * @return null if no station under this name.
   * @throws NotRunningException if the network is not running.
   */
  public final NiagaraStation getStation(String name)
  {
    if (!isRunning()) throw new NotRunningException();
    // The map is built on first use. A rebuild that runs while the network is stopped leaves it
    // null, but that case has already thrown above.
    if (stations == null)
      this.rebuildStationMap();
    return (NiagaraStation)stations.get(name);
  }

  public final BINiagaraStation getNiagaraStation(String name)
  {
    // Unlike getStation, a map that has not been built yet is reported as NotRunningException
    // instead of being rebuilt.
    if (!isRunning() || stations == null) throw new NotRunningException();
    return (BINiagaraStation)stations.get(name);
  }

  /**
   * Create a new SysDef session for transacting
   * station configuration changes.
   */
  public final SysDefSession createSysDefSession(Context cx)
  {
    // Make sure my slots are loaded before using
    loadSlots();
    
    // Ask the provider to create a session.
    return getSysDefProvider().createSession(cx);
  }

  //////////////////////////////////////////////////////////////////
  // Synchronization
  //////////////////////////////////////////////////////////////////

  /**
   * Schedule all stations of the specified role to be contacted
   * to get the latest versions of their SysDefs.
   */
  public final void scheduleSync(BStationRole role)
  {
    // Every device is assumed to be a BNiagaraStation. Only stations whose SysDef role equals the
    // given role have their sync task scheduled.
    BDevice[] stations = this.getDevices();
    for (int i = 0; i<stations.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)stations[i];
      if (station.getSysDef().getRole().equals(role))
        station.getSysDef().getSyncTask().schedule();
    }
  }

  /**
   * Schedule non-peer stations to be resynchronized with.
   */
  private final void syncNonPeers()
  {
    // Peers are not scheduled here; only subordinates and then supervisors are.
    scheduleSync(BStationRole.subordinate);
    scheduleSync(BStationRole.supervisor);
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////
  
  public final Type[] getServiceTypes()
  {
    return serviceTypes;
  }

  public final void serviceStarted() throws Exception
  {
    // configure spy
    Spy.ROOT.add("niagaraNetwork", new SpyIndex(this));

    // See if we have been offline and make sure
    // the local station part of the SysDef is current.
    updateLocalStation();
  }
  
  /**
   * The Niagara networks local station tracks the station name and the local
   * host address.  If either of these changed, the station version of said
   * local station is updated.
   */
  private final void updateLocalStation()
  {
    /* Retrieve the station */
    final BLocalSysDefStation station = getLocalStation();
    
    /* Retrieve the stations current name and the local host's current address */
    final String stationName = Sys.getStation().getStationName();
    // A change of station name resets the stored versions, but a change of host address does not;
    // either change bumps the station version.
    final String bajaAddress = Sys.getLocalHost().getHostAddress();
    
    /* Verify that the name and address properly match, or convert as is necessary */
    boolean changed = false;
    
    /* Change the station name to equal the newly retrieved station name */
    if(!station.getStationName().equals(stationName))
    {
      station.setStationName(stationName);
      station.resetVersions();

      /* As the station's name changed, the changed flag is
       * set to true. */
      changed = true;
    }
    
    /* Change the actual baja ip address to match the retrieved local address */
    if(!station.getAddress().equals(bajaAddress))
    {
      station.setAddress(bajaAddress);
      changed = true;
    }
    
    /* At this point we have verified all the information so now if the changed
     * flag is true, then we must have changed some property of the station so we
     * must update the station's version */
    if(changed)
    {
      if(log.isTraceOn())
      {
        log.trace("Niagara Network detected changes to the local station while it was offline.");
      }
      
      /* Notify the station that its properties have changed */
      station.updateStationVersion();
    }
  }

  public final void serviceStopped() throws Exception
  {
  }

  public final void descendantsStarted()
    throws Exception
  {
    // The map is rebuilt only after descendants have started, since doRebuildStationMap does
    // nothing while the network is not running.
    super.descendantsStarted();
    rebuildStationMap();
    getWorkers().register(this, -1);
  }
  
  public final void stopped()
    throws Exception
  {
    // The network leaves the shared worker pool only after the base stop has run.
    super.stopped();
    getWorkers().unregister(this);
  }

  //////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////

  public final void doResetAllConnections()
  {
    // Each station is disconnected inside its own try, so an exception from one station does not
    // stop the others from being reset.
    Iterator keys = stations.keySet().iterator();
    while (keys.hasNext())
    {
      try
      {
        String name = (String)keys.next();
        BNiagaraStation station = (BNiagaraStation)getNiagaraStation(name);
        // Both directions are closed: the client connection this station opened and the server
        // connection the remote station opened to us.
        station.getClientConnection().manualDisconnect();
        station.getServerConnection().forceDisconnect();
      }
      catch(Exception e) { e.printStackTrace(); }
    }

    // A second pass force-disconnects every fox server connection, including those not tied to any
    // station in the map.
    BServerConnections serverConnections = getFoxService().getServerConnections();
    BFoxServerConnection[] children = (BFoxServerConnection[])serverConnections.getChildren(BFoxServerConnection.class);

    for(int i=0; i< children.length; i++)
    {
      try
      {
        children[i].forceDisconnect();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public final BOrd doSubmitStationDiscoveryJob(Context cx)
  {
    return new BStationDiscoveryJob(this).submit(cx);
  }

  public final void doRebuildStationMap()
  {
    if (!isRunning()) return;
    String myName = Sys.getStation().getStationName();
    HashMap map = new HashMap();
    BDevice[] devices = getDevices();
    for (int i = 0; i < devices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];
      String name = station.getName();
      // A child with the local station's own name is marked as a config failure and kept out of
      // the map, so lookups by that name return null.
      if (name.equals(myName))
      {
        station.configFail("Station name is same as this station");
        continue;
      }
      else
      {
        // For duplicate names the first device returned by getDevices stays in the map; each later
        // one is failed and skipped, and only mapped stations get configOk.
        if (map.get(name) != null)
        {
          station.configFail("Duplicate station name under NiagaraNework");
          continue;
        }
      }
      map.put(name, station);
      station.configOk();
    }
    // The map is built completely before being assigned in one step, so readers of stations see
    // either the old map or the new one, never a partly filled one.
    stations = map;

    // remove the local station's references to stations that
    // no longer exist under this network (they were deleted)
    BStationRole[] roles = { BStationRole.subordinate, BStationRole.supervisor };
    boolean needPurge = false;
    for (int r=0; r<roles.length; r++)
    {
      // This runs after stations is replaced, so getStation checks these references against the
      // rebuilt map, including the exclusion of any self-named child.
      String[] names = getLocalStation().getStationRefs(roles[r]);
      for (int i=0; i<names.length; ++i)
      {
        if (getStation(names[i]) == null)
        {
          if (log.isTraceOn())
            log.trace("Removing deleted station: "+names[i]+" from "+roles[r]);
          getLocalStation().removeRef(names[i], roles[r]);
          needPurge = true;
        }
      }
    }
    // The provider is purged only when at least one reference was actually removed.
    if (needPurge)
      getSysDefProvider().purge();
  }
  
  public final IFuture post(Action action, BValue arg, Context cx)
  {
    // Only resetAllConnections is handed to the shared worker pool, and null is returned in that
    // case. Every other action uses the default post.
    if (action.equals(resetAllConnections))
    {
      try
      {
        Invocation i = new Invocation(this, action, null, cx);
        try
        {
          getWorkers().process(i);
          return null;
        }
        catch(NotRunningException nre)
        {
          // The workers are not running; fall through and let the
          // default post handle the action
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return super.post(action, arg, cx);
  }
  
  //////////////////////////////////////////////////////////////////
  // Events
  //////////////////////////////////////////////////////////////////

  public final void renamed(Property p, String oldName, Context cx)
  {
    // Station names are the map keys, so any rename under this network triggers a rebuild.
    super.renamed(p, oldName, cx);
    rebuildStationMap();
  }

  public final void childParented(Property p, BValue value, Context cx)
  {
    super.childParented(p, value, cx);
    // Only adding or removing a station or a station folder changes the set of stations, so other
    // children do not trigger a rebuild.
    if (value instanceof BNiagaraStation || value instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  public final void childUnparented(Property p, BValue value, Context cx)
  {
    super.childUnparented(p, value, cx);
    if (value instanceof BNiagaraStation || value instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  //////////////////////////////////////////////////////////////////
  // BIAgentHost
  //////////////////////////////////////////////////////////////////  
  
  public final AgentList getAgents(Context cx)
  {
    return filterProvAgentList(this, super.getAgents(cx));
  }
  
  /**
   * Filters an agent list for ProvisioningNiagaraNetworkExt.
   */
  static final AgentList filterProvAgentList(BComponent c, AgentList agents)
  {
    // The ProvisioningManager agent is kept only when the nearest BNiagaraNetwork, this one or an
    // ancestor, is mounted and has a direct child of type ProvisioningNiagaraNetworkExt. In every
    // other case it is removed.
    int pmI = agents.indexOf("provisioningNiagara:ProvisioningManager");
    if(pmI >= 0)
    {
      BNiagaraNetwork niagaraNet = null;
      if(!(c instanceof BNiagaraNetwork))
      {
        // find the niagara network
        BComplex p = c.getParent();
        while(p != null)
        {
          if(p instanceof BNiagaraNetwork) 
          {
            niagaraNet = (BNiagaraNetwork)p;
            break;
          }
          p = p.getParent();
        }
      }
      else
      {
        niagaraNet = (BNiagaraNetwork)c; 
      }
      boolean remove = true;
      if(niagaraNet != null && niagaraNet.isMounted())
      {
        // check to see if we have a provisioning network ext
        try
        {
          Type tNetExt = Sys.getType("provisioningNiagara:ProvisioningNiagaraNetworkExt");
          // The network is leased before its properties are read. Any Throwable, such as a type
          // that is not installed, leaves remove true.
          niagaraNet.lease();
          SlotCursor c2 = niagaraNet.getProperties();
          while(c2.nextComponent())
          {
            if(c2.get().getType().is(tNetExt))
            {
              remove = false;
              break;
            }
          }
  
        }
        catch(Throwable ignore) 
        { 
        }
      }
      if(remove)
        agents.remove(pmI);
      else
      {
        // Ensure that the Studio displays the ProvisioningManager tab right
        // before the Device Manager tab.
        int smI = agents.indexOf("niagaraDriver:StationManager");
        // If StationManager is absent, indexOf returns -1 and no swap takes place.
        if (smI >= 0 && pmI > smI)
          agents.swap(pmI, smI); 
      }
    }
    return agents; 
  }

  //////////////////////////////////////////////////////////////////
  // Utilities
  //////////////////////////////////////////////////////////////////

  private final void clearStations()
  {
    stations = null;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static Type[] serviceTypes = new Type[] { TYPE, BINiagaraNetwork.TYPE };

  public static final Log log = Log.getLog("niagaraDriver");
  HashMap stations;

  static 
  {
    // The channel prototypes are added when this class is loaded, before any instance exists, so
    // every fox connection created afterwards includes them.
    BFoxChannelRegistry.getPrototype().add("point",     new BPointChannel());
    BFoxChannelRegistry.getPrototype().add("schedule",  new BScheduleChannel());
    BFoxChannelRegistry.getPrototype().add("alarm",     new BAlarmChannel());
    BFoxChannelRegistry.getPrototype().add("history",   new BHistoryChannel());
    BFoxChannelRegistry.getPrototype().add("archive",   new BArchiveChannel());
    BFoxChannelRegistry.getPrototype().add("usersync",  new BUserSyncChannel());
    BFoxChannelRegistry.getPrototype().add("niagaraVirtual",  new BNiagaraVirtualChannel());
    BFoxChannelRegistry.getPrototype().add("sysdef",  new BSysDefChannel());
  }
}

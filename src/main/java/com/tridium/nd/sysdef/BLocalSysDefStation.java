package com.tridium.nd.sysdef;

import com.tridium.fox.sys.Acceptor;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.sys.Nre;

import java.lang.reflect.Method;

import javax.baja.naming.SlotPath;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;

public class BLocalSysDefStation
  extends BProviderStation
  implements Runnable
{
  ////////////////////////////////////////////////////////////////
  // Property "persistTask"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code persistTask} property.
   * Every BLocalSysDefStation owns a BPersistTask.
   * Whenever the local station state is changed, the in memory components
   * should always get adjusted and then the BPersistTask will persist the
   * local station state to disk after a short delay.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#getPersistTask
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#setPersistTask
   */
  public static final Property persistTask = newProperty(Flags.HIDDEN, new BPersistTask(), null);
  
  /**
   * Get the {@code persistTask} property.
   * Every BLocalSysDefStation owns a BPersistTask.
   * Whenever the local station state is changed, the in memory components
   * should always get adjusted and then the BPersistTask will persist the
   * local station state to disk after a short delay.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#persistTask
   */
  public BPersistTask getPersistTask() { return (BPersistTask)get(persistTask); }
  
  /**
   * Set the {@code persistTask} property.
   * Every BLocalSysDefStation owns a BPersistTask.
   * Whenever the local station state is changed, the in memory components
   * should always get adjusted and then the BPersistTask will persist the
   * local station state to disk after a short delay.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#persistTask
   */
  public void setPersistTask(BPersistTask v) { set(persistTask, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "changeAllTunneling"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code changeAllTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeAllTunneling(BBoolean)
   */
  public static final Action changeAllTunneling = newAction(0, BBoolean.TRUE, null);
  
  /**
   * Invoke the {@code changeAllTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeAllTunneling
   */
  public void changeAllTunneling(BBoolean parameter) { invoke(changeAllTunneling, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "changeFoxTunneling"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code changeFoxTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeFoxTunneling(BBoolean)
   */
  public static final Action changeFoxTunneling = newAction(0, BBoolean.TRUE, null);
  
  /**
   * Invoke the {@code changeFoxTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeFoxTunneling
   */
  public void changeFoxTunneling(BBoolean parameter) { invoke(changeFoxTunneling, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "changeHttpTunneling"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code changeHttpTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeHttpTunneling(BBoolean)
   */
  public static final Action changeHttpTunneling = newAction(0, BBoolean.TRUE, null);
  
  /**
   * Invoke the {@code changeHttpTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeHttpTunneling
   */
  public void changeHttpTunneling(BBoolean parameter) { invoke(changeHttpTunneling, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "changeOnlyTunnelKnownStations"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code changeOnlyTunnelKnownStations} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeOnlyTunnelKnownStations(BBoolean)
   */
  public static final Action changeOnlyTunnelKnownStations = newAction(0, BBoolean.TRUE, null);
  
  /**
   * Invoke the {@code changeOnlyTunnelKnownStations} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeOnlyTunnelKnownStations
   */
  public void changeOnlyTunnelKnownStations(BBoolean parameter) { invoke(changeOnlyTunnelKnownStations, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "changeProxyAuthenticationWhenTunneling"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code changeProxyAuthenticationWhenTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeProxyAuthenticationWhenTunneling(BBoolean)
   */
  public static final Action changeProxyAuthenticationWhenTunneling = newAction(0, BBoolean.TRUE, null);
  
  /**
   * Invoke the {@code changeProxyAuthenticationWhenTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeProxyAuthenticationWhenTunneling
   */
  public void changeProxyAuthenticationWhenTunneling(BBoolean parameter) { invoke(changeProxyAuthenticationWhenTunneling, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalSysDefStation.class);
  
  protected final BNiagaraNetwork getNetwork()
  {
    // isParentLegal() allows only a BNiagaraNetwork parent, so this cast holds while the component
    // is mounted.
    return (BNiagaraNetwork)getParent();
  }

  public void stationChanged()
  {
    updateStationVersion();

    // Publishing goes through a provider session, which is always closed in finally. If any step
    // fails, the change is left for the persist task to write later, so a failed update is not
    // lost.
    ProviderSession session = null;
    try
    {
      BNiagaraNetwork network = getNetwork();
      session = network.getSysDefProvider().createSession("stationChanged", null);
      session.update(this, BResolveBits.STATION);

      // STATION resolveBits
      network.scheduleSync(BStationRole.supervisor);
      // A station-level change is pushed in both directions, to supervisors and to subordinates.
      network.scheduleSync(BStationRole.subordinate);
    }
    catch (Exception x)
    {
      // If anything goes wrong, schedule a persistTask
      getPersistTask().schedule();
    }
    finally
    {
      if (session != null) session.close();
    }
  }


  public boolean addRef(String stationName, BStationRole role)
  {
    // addRef and removeRef refuse to work on a stopped component by throwing NotRunningException.
    // networkChanged() runs only when the superclass reports that the reference list actually
    // changed.
    if ( !isRunning() ) throw new NotRunningException();

    boolean didOp = super.addRef(stationName, role);
    if (didOp) networkChanged();

    return didOp;
  }

  public boolean removeRef(String stationName, BStationRole role)
  {
    if ( !isRunning() ) throw new NotRunningException();

    boolean didOp = super.removeRef(stationName, role);
    if (didOp) networkChanged();

    return didOp;
  }

  public void networkChanged()
  {
    updateNetworkVersion();

    ProviderSession session = null;
    try
    {
      BNiagaraNetwork network = getNetwork();
      // A network-level change is published only with the network resolve bits. As in
      // stationChanged(), a failure falls back to scheduling the persist task.
      session = network.getSysDefProvider().createSession("networkChanged", null);
      session.update(this, BResolveBits.network);

      // Only a supervisor is notified about network changes here.
      network.scheduleSync(BStationRole.supervisor);
    }
    catch (Exception x)
    {
      // If anything goes wrong, schedule a persistTask
      getPersistTask().schedule();
    }
    finally
    {
      if ( session != null ) session.close();
    }
  }

  public BValue getActionParameterDefault(Action action)
  {
    if (action == changeAllTunneling)
    {
      // The parameter offered is the inverse of the current state. It is false only when both the
      // Fox and HTTP states have ordinal 0, and true otherwise. Each single action below inverts
      // just its own state in the same way.
      boolean both =
        getFoxTunneling().getOrdinal() == BBooleanPropertyState.ENABLED &&
        getHttpTunneling().getOrdinal() == BBooleanPropertyState.ENABLED;

      return BBoolean.make(!both);
    }

    else if (action == changeFoxTunneling)
    {
      boolean fox = getFoxTunneling().getOrdinal() == BBooleanPropertyState.ENABLED;
      return BBoolean.make(!fox);
    }
    else if (action == changeHttpTunneling)
    {
      boolean http = getHttpTunneling().getOrdinal() == BBooleanPropertyState.ENABLED;
      return BBoolean.make(!http);
    }
    else if (action == changeOnlyTunnelKnownStations)
    {
      boolean only = getOnlyTunnelKnownStations().getOrdinal() == BBooleanPropertyState.ENABLED;
      return BBoolean.make(!only);
    }
    else if (action == changeProxyAuthenticationWhenTunneling)
    {
      boolean auth = getProxyAuthenticationWhenTunneling().getOrdinal() == BBooleanPropertyState.ENABLED;
      return BBoolean.make(!auth);
    }

    // Actions without a computed default keep the default they were declared with.
    return action.getParameterDefault();
  }

  public void doChangeAllTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    // HTTP is changed first, but its failure does not stop the Fox change. The HTTP exception is
    // rethrown after Fox has been set. If the Fox change also throws, that exception propagates
    // and the HTTP one is dropped.
    Exception ex = null;
    try { doChangeHttpTunneling(enable, cx); } catch (Exception e) { ex = e; }
    doChangeFoxTunneling(enable, cx);
    if (ex != null) throw ex;
  }

  public void doChangeFoxTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    BFoxService fox = (BFoxService)Sys.getService(BFoxService.TYPE);
    // Both the property name and the value type are looked up by string at run time. If the
    // service or the slot is absent, the call fails and the exception reaches the caller.
    fox.set(fox.getProperty("tunnelingEnabled"), enable, cx);
  }

  public void doChangeHttpTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    // The web service is located by its type spec rather than a compiled class, so this module has
    // no compile-time dependency on the web module.
    BComponent http = Sys.getService(Sys.getType("web:WebService"));
    http.set(http.getProperty("tunnelingEnabled"), enable, cx);
  }

  public void doChangeOnlyTunnelKnownStations(BBoolean enable, Context cx)
    throws Exception
  {
    BFoxService fox = (BFoxService)Sys.getService(BFoxService.TYPE);
    fox.set(fox.getProperty("onlyTunnelKnownStations"), enable, cx);
  }

  public void doChangeProxyAuthenticationWhenTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    BComponent http = Sys.getService(Sys.getType("web:WebService"));
    http.set(http.getProperty("proxyAuthenticationWhenTunneling"), enable, cx);
  }

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  public void descendantsStarted()
    throws Exception
  {
    // If the station is still starting, this is left to stationStarted(), so the refresh and
    // worker registration happen only once.
    if (Sys.isStationStarted())
    {
      stationStarted();
    }
  }

  public void stationStarted()
    throws Exception
  {
    // The status is refreshed immediately, then the component is registered with the network
    // workers using 1000 ms.
    run();
    getNetwork().getWorkers().register(this, 1000L);
  }

  public void stopped()
  {
    // Unregistering on stop undoes the registration made in stationStarted().
    getNetwork().getWorkers().unregister(this);
  }
  
////////////////////////////////////////////////////////////////
// Containment
////////////////////////////////////////////////////////////////  

  public void changed(Property property, Context context)
  {
    // Changes made while the component is not running are ignored. This covers loading and
    // decoding, so they never start a session or a sync.
    super.changed(property, context);
    if (!isRunning()) return;
    
    /*
     Property changes that do not require stationChanged().
     */
    if (property == subordinates 
        || property == supervisors 
        || property == stationVersion 
        || property == networkVersion)
     return;
        
    // The excluded properties are the reference lists and the two version counters.
    // stationChanged() itself writes stationVersion through updateStationVersion(), so without
    // this check every change would recurse.
    stationChanged();
  }
  
  public boolean isParentLegal(BComponent container)
  {
    return container instanceof BNiagaraNetwork;
  }

////////////////////////////////////////////////////////////////
// Runnable Implementation
////////////////////////////////////////////////////////////////

  public void run()
  {
    BComponent[] services = Nre.serviceManager.getAllServices();

    Array escapedTypes = new Array(String.class);
    // A null result from the service manager is treated as an empty service list. Stopped services
    // are left out.
    int len = services == null ? 0 : services.length;
    for (int i = 0; i < len; i++)
    {
      if (services[i].isRunning())
        escapedTypes.add(SlotPath.escape(services[i].getType().getTypeSpec().toString()));
    }

    BNameList list = BNameList.make((String[])escapedTypes.trim());
    // The list is written only when it differs. A write fires changed(), which calls
    // stationChanged(), and run() is driven by the workers.
    if (!getServices().equals(list))
      setServices(list);

    /*
     Update fox status
    */
    BComponent fox = null;
    // A missing Fox service leaves its properties at unknown or unlicensed, and its ports at -1.
    try { fox = Sys.getService(BFoxService.TYPE); } catch (Exception e) { }
    boolean enabled = false;
    boolean onlyKnownStations = false;
    int port = -1;
    int securePort = -1;
    if (fox != null)
    {
      enabled = fox.getBoolean(fox.getProperty("tunnelingEnabled"));
      onlyKnownStations = fox.getBoolean(fox.getProperty("onlyTunnelKnownStations"));
      port = fox.getInt(fox.getProperty("port"));
      // A failure reading foxsPort is caught on its own. This keeps the other Fox values that were
      // already read, and foxsPort stays -1, as it does while foxs is not enabled.
      try
        {
          if (fox.getBoolean(fox.getProperty("foxsEnabled")))
          securePort = fox.getInt(fox.getProperty("foxsPort")); 
        }
      catch (Exception x) {securePort = -1;}
    }
    updateBooleanProperty(foxTunneling, fox, foxTunnelLicensed, enabled);
    updateBooleanProperty(onlyTunnelKnownStations, fox, foxTunnelLicensed, onlyKnownStations);
    setFoxPort(port);
    setFoxsPort(securePort);

    /*
     Update http status
    */
    BComponent http = null;
    // The locals are reused for each service. They are reset to -1 or false so that an absent
    // service does not inherit the previous service's values. Here securePort holds the HTTPS port.
    port = -1;
    securePort = -1;
    enabled = false;
    boolean auth = false;
    try { http = Sys.getService(Sys.getType("web:WebService")); } catch (Exception e) { }
    if (http != null)
    {
      enabled = http.getBoolean(http.getProperty("tunnelingEnabled"));
      auth = http.getBoolean(http.getProperty("proxyAuthenticationWhenTunneling"));
      port = http.getInt(http.getProperty("httpPort"));
      securePort = http.getInt(http.getProperty("httpsPort"));
    }
    updateBooleanProperty(httpTunneling, http, httpTunnelLicensed, enabled);
    updateBooleanProperty(proxyAuthenticationWhenTunneling, http, httpTunnelLicensed, auth);
    setHttpPort(port);
    setHttpsPort(securePort);

    /*
     Update niagara daemon status
    */
    BComponent platformService = null;
    port = -1;
    securePort = -1;
    // securePort now holds the daemon SSL port, and -1 means the platform service is absent.
    try { platformService = Sys.getService(Sys.getType("platform:SystemPlatformService")); } catch (Exception e) { }
    if (platformService != null)
    {
      port = platformService.getInt(platformService.getProperty("localDaemonPort"));
      securePort = platformService.getInt(platformService.getProperty("localDaemonSslPort"));
    }
    setNiagaraDaemonPort(port);
    setNiagaraDaemonSslPort(securePort);
  }

  private final void updateBooleanProperty(Property prop, BComponent cmp, boolean isLicensed, boolean enabled)
  {
    BBooleanPropertyState state = BBooleanPropertyState.unknown;
    // The licence is checked first, so an unlicensed feature reports unlicensed even when its
    // service is missing. A licensed feature with no service reports unknown.
    if (!isLicensed)  state = BBooleanPropertyState.unlicensed;
    else if (cmp != null) state = (enabled ? BBooleanPropertyState.enabled : BBooleanPropertyState.disabled);

    set(prop, state);
  }
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

 /**
  * No-Arg constructor.
  */
  public BLocalSysDefStation()
  {
  }

  public BLocalSysDefStation(String stationName)
  {
    super(stationName);
  }

  /**
   * Both licence flags are read once, when the class loads. Later licence changes are not seen
   * until the class is loaded again.
   */
  static boolean foxTunnelLicensed = Acceptor.foxTunnelingLicensed();
  static boolean httpTunnelLicensed = false;
  static
  {
    Class httpFacClass = null;
    try
    {
      // The HTTP licence is read by reflection, so the web module is optional. Any failure,
      // including a missing class or method, leaves httpTunnelLicensed false.
      httpFacClass = Class.forName("com.tridium.web.BHttpTunnelFactory");
      Method licMethod = httpFacClass.getMethod("httpTunnelingLicensed", new Class[0]);

      Object obj = licMethod.invoke(null, new Object[0]);
      httpTunnelLicensed = ((Boolean)obj).booleanValue();
    }
    catch (Exception e)
    {
    }
  }


}

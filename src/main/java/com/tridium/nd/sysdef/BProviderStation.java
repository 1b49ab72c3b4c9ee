package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.point.BPointChannel;

import java.util.Iterator;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * Component representing a Niagara station in the System Definition.
 */
public class BProviderStation
        extends BComponent
        implements BINiagaraStation
{
  /*
  ----------------------------------------------------------------
  BProviderStation Properties
  ----------------------------------------------------------------
  */

  public static final Property stationName = newProperty(Flags.READONLY, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public static final Property alias = newProperty(Flags.READONLY, "", null);
  public String getAlias() { return getString(alias); }
  public void setAlias(String v) { setString(alias, v, null); }

  /**
   * Used to build the host for getIpHost and toString.
   */
  public static final Property address = newProperty(Flags.READONLY, "127.0.0.1", null);
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  /**
   * A port of -1 means no port is set. toString checks this only for foxsPort, so a foxPort of -1
   * is still printed.
   */
  public static final Property foxPort = newProperty(Flags.READONLY, -1, null);
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  public static final Property foxsPort = newProperty(Flags.READONLY, -1, null);
  public int getFoxsPort() { return getInt(foxsPort); }
  public void setFoxsPort(int v) { setInt(foxsPort, v, null); }

  public static final Property httpPort = newProperty(Flags.READONLY, -1, null);
  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

  public static final Property httpsPort = newProperty(Flags.READONLY, -1, null);
  public int getHttpsPort() { return getInt(httpsPort); }
  public void setHttpsPort(int v) { setInt(httpsPort, v, null); }
  
  public static final Property niagaraDaemonPort = newProperty(Flags.READONLY, -1, null);
  public int getNiagaraDaemonPort() { return getInt(niagaraDaemonPort); }
  public void setNiagaraDaemonPort(int v) { setInt(niagaraDaemonPort, v, null); }
  
  public static final Property niagaraDaemonSslPort = newProperty(Flags.READONLY, -1, null);
  public int getNiagaraDaemonSslPort() { return getInt(niagaraDaemonSslPort); }
  public void setNiagaraDaemonSslPort(int v) { setInt(niagaraDaemonSslPort, v, null); }
  
  /**
   * The tunneling flags start as stale.
   */
  public static final Property foxTunneling = newProperty(Flags.READONLY, 
      BBooleanPropertyState.stale, null);
  public BBooleanPropertyState getFoxTunneling() 
  { 
    return (BBooleanPropertyState) get(foxTunneling); 
  }
  public void setFoxTunneling(BBooleanPropertyState v)
  {
    set(foxTunneling, v, null); 
  }
  
  public static final Property httpTunneling = newProperty(Flags.READONLY, 
      BBooleanPropertyState.stale, null);
  public BBooleanPropertyState getHttpTunneling() 
  { 
    return (BBooleanPropertyState) get(httpTunneling); 
  }
  public void setHttpTunneling(BBooleanPropertyState v)
  {
    set(httpTunneling, v, null); 
  }
  
  public static final Property onlyTunnelKnownStations = newProperty(Flags.READONLY, 
      BBooleanPropertyState.stale, null);
  public BBooleanPropertyState getOnlyTunnelKnownStations() 
  { 
    return (BBooleanPropertyState) get(onlyTunnelKnownStations); 
  }
  public void setOnlyTunnelKnownStations(BBooleanPropertyState v)
  {
    set(onlyTunnelKnownStations, v, null); 
  }
  
  public static final Property proxyAuthenticationWhenTunneling = newProperty(Flags.READONLY, 
      BBooleanPropertyState.stale, null);
  public BBooleanPropertyState getProxyAuthenticationWhenTunneling() 
  { 
    return (BBooleanPropertyState) get(proxyAuthenticationWhenTunneling); 
  }
  public void setProxyAuthenticationWhenTunneling(BBooleanPropertyState v)
  {
    set(proxyAuthenticationWhenTunneling, v, null); 
  }
  
  public static final Property services = newProperty(Flags.READONLY | Flags.HIDDEN, BNameList.DEFAULT, null);
  public BNameList getServices() { return (BNameList) get(services); }
  public void setServices(BNameList v) { set(services, v, null); }

// cache of subordinate station names
  public static final Property subordinates = newProperty(
      Flags.READONLY | Flags.HIDDEN, BNameList.DEFAULT, null);
  public BNameList getSubordinates() { return (BNameList) get(subordinates); }
  public void setSubordinates(BNameList v) { set(subordinates, v, null); }
  
// cache of supervisor station names
  public static final Property supervisors = newProperty(
      Flags.READONLY | Flags.HIDDEN, BNameList.DEFAULT, null);
  public BNameList getSupervisors() { return (BNameList) get(supervisors); }
  public void setSupervisors(BNameList v) { set(supervisors, v, null); }

  public static final Property stationVersion = 
      newProperty(Flags.READONLY | Flags.HIDDEN, BSysDefVersion.DEFAULT, null);
  public BSysDefVersion getStationVersion() 
  { 
    return (BSysDefVersion) get(stationVersion); 
  }
  public void setStationVersion(BSysDefVersion v)
  {
    set(stationVersion, v, null);
  }
  
  public static final Property networkVersion = 
      newProperty(Flags.READONLY | Flags.HIDDEN, BSysDefVersion.DEFAULT, null);
  public BSysDefVersion getNetworkVersion()
  {
    return (BSysDefVersion) get(networkVersion);
  }
  public void setNetworkVersion(BSysDefVersion v)
  {
    set(networkVersion, v, null);
  }
      
  /*
  ----------------------------------------------------------------
  BProviderStation Types 
  ----------------------------------------------------------------
  */
  public static final Type TYPE = Sys.loadType(BProviderStation.class);
  public Type getType() { return TYPE; }
  /*
  ----------------------------------------------------------------
  BProviderStation API 
  ----------------------------------------------------------------
  */
  public BIpHost getIpHost()
  {
    return new BIpHost(getAddress());
  }
  
  /**
   * Synchronized because this reads, increments and writes the version. Unsynchronized concurrent
   * callers could lose an increment.
   */
  public final synchronized void updateStationVersion()
  {
    setStationVersion(getStationVersion().increment());
  }
  
  public final synchronized void updateNetworkVersion()
  {
    setNetworkVersion(getNetworkVersion().increment());
  }
  
  /**
   * Replaces both versions with fresh values under the same lock as the increments.
   */
  public final synchronized void resetVersions()
  {
    setStationVersion(BSysDefVersion.make());
    setNetworkVersion(BSysDefVersion.make());
  }
    
  /*
  ----------------------------------------------------------------
  BProviderStation Resolved Dynamic Property Stuff 
  ----------------------------------------------------------------
  */
  protected static final String BITS = "bits";

  /**
   * The bits live in a dynamic readonly property. It is added on first use and set in place
   * after that.
   */
  public final void setResolved(BResolveBits v)
  {
    if (get(BITS) == null)
      add(BITS, v, Flags.READONLY);
    else 
      set(BITS, v);
  }

  public final void removeResolved()
  {
    if (get(BITS) != null)
      remove(BITS);
  }

  public final BResolveBits getResolved()
  {
    BResolveBits v = (BResolveBits) get(BITS);
    // Callers never receive null. A station with no bits property reports NONE.
    return (v == null) ? BResolveBits.NONE : v;
  }

  /*
  ----------------------------------------------------------------
  BProviderStation Service Stuff 
  ----------------------------------------------------------------
  */

  public final boolean hasService(BTypeSpec service)
  {
    try 
    {
      // Services are stored as slot-escaped, encoded type specs, so a lookup must escape the same
      // way. Any failure reports the service as absent.
      return getServices().contains(SlotPath.escape(service.encodeToString()));
    }
    catch (Throwable t)
    {
      return false;
    }
  }
    
  public final Array getServiceTypes() 
  {
    Array result = new Array(BTypeSpec.class);

    String[] escapedTypes = getServices().getNames();
    // An entry that fails to decode is printed and skipped, so the result can be shorter than the
    // stored list.
    if (escapedTypes != null)
    {
      for (int i = 0; i < escapedTypes.length; i++)
      {
        try 
        {
          BTypeSpec serviceType = BTypeSpec.DEFAULT.decodeFromString(
            SlotPath.unescape(escapedTypes[i]));
          result.add(serviceType);
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }

    return result;
  }

  public final void setServiceTypes(Array types)
  {
    Object[] typeSpecs = types.trim();
    int len = typeSpecs == null ? 0 : typeSpecs.length;
    
    String[] escaped = new String[len];
    for (int i = 0; i < len; i++)
    {
      try 
      {
        escaped[i] = SlotPath.escape(((BTypeSpec)typeSpecs[i]).encodeToString());
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    } 
    BNameList list = BNameList.make(escaped);
    // The write is skipped when the list is equal, so an unchanged set of types causes no property
    // set.
    if (!getServices().equals(list))
      setServices(list);
  }

  /*
  ----------------------------------------------------------------
  BINiagaraStation Stuff 
  ----------------------------------------------------------------
  */
  
  /**
   * Add the station to the list of reference stations for the
   * role parameter. Return true if station added, 
   * return false if station is already referenced for that role.
   * Peer role returns false.
   */
  public boolean addRef(String stationName, BStationRole role)
  {
    // Peer is rejected before taking the lock, because getList and setList accept only ordinals 1
    // and 2 and throw for any other role.
    if (role.equals(BStationRole.peer)) return false; // can't do peer
    // The lock makes the contains check and the following union an atomic step with respect to
    // other ref calls on this station. Without it, two concurrent adds could each overwrite the
    // other's result.
    synchronized(refLock)
    {
      BNameList refs = getList(role);
      if (!refs.contains(stationName))
      {
        // Union builds a new list, so the stored list is replaced rather than changed in place.
        setList(BNameList.union(refs, BNameList.make(stationName)), role);
        return true;
      }
      return false;
    }
  }  

  /**
   * Remove the station from the list of reference stations for the
   * role parameter. Return true if station removed, 
   * return false if station is not referenced for that role.
   * Peer role returns false.
   */
  public boolean removeRef(String stationName, BStationRole role)
  {
    if (role.equals(BStationRole.peer)) return false; // can't do peer
    synchronized(refLock)
    {
      BNameList refs = getList(role);
      if (refs.contains(stationName))
      {
        // Difference builds a new list without the name. Removing an absent name is caught by the
        // contains check above.
        setList(BNameList.difference(refs, BNameList.make(stationName)), role);
        return true;
      }
      return false;
    }
  }
  
  /**
   * Return all referenced station names for the role.
   * Peer returns an empty array.
   */
  public final String[] getStationRefs(BStationRole role)
  {
    if (role.equals(BStationRole.peer)) return new String[0]; // can't do peer
    synchronized(refLock)
    {
      return getList(role).getNames();
    }
  }
  
  /**
   * Return true if the station name is referenced for the
   * matching role. Peer always returns false.
   */
  public final boolean isReferenced(String stationName, BStationRole role)
  {
    if (role.equals(BStationRole.peer)) return false; // can't do peer
    synchronized(refLock)
    {
      return getList(role).contains(stationName);
    }
  } 
   
    /**
     * Set the name list for the specified role.
     *
     * @param toSet the name list to set for the refs.
     * @param role the BStationRole to set the new name list to.
     * @throws IllegalStateException if passed role is not supported
     */
    protected final void setList(BNameList toSet, BStationRole role) {
        // Ordinal 1 maps to subordinates and ordinal 2 to supervisors. Every other role, peer
        // included, throws.
        switch (role.getOrdinal()) {
            case BStationRole.SUBORDINATE:
                setSubordinates(toSet);
                break;
            case BStationRole.SUPERVISOR:
                setSupervisors(toSet);
                break;
            default:
                throw new IllegalStateException("Role: " + role.toString() + " not supported.");
        }
    }

    /**
     * Return the name list for the specified role.
     *
     * @param role the role to get name list for.
     * @return BNameList containing the refs for the requested role.
     * @throws IllegalStateException if passed role is not supported
     */
    protected final BNameList getList(BStationRole role) {
        switch (role.getOrdinal()) {
            case BStationRole.SUBORDINATE:
                return getSubordinates();
            case BStationRole.SUPERVISOR:
                return getSupervisors();
            default:
                throw new IllegalStateException("Role: " + role.toString() + " not supported.");
        }
    }
 
  private final void initialize()
  {
    // Every constructor must call this before any ref method runs. Otherwise refLock is null and
    // synchronized throws NullPointerException.
    refLock = new Object();
    network = null;
  }
  //
  // Last reference to our network. Used to obtain our fox connection.
  //
  BNiagaraNetwork network;
  
  //
  // Return a session that can be used to obtain a BFoxSession for this station.
  //
  ProviderSession getProviderSession()
  {
     // While network is null, the session comes from the registered BNiagaraNetwork service.
     // Either way, the result is cast to ProviderSession.
     if (network != null)
        return (ProviderSession)network.createSysDefSession(null);
     else  // no network set, so get it from the service
     {
        BNiagaraNetwork net = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
        return (ProviderSession)net.createSysDefSession(null);
     }
  }
  
  public BFoxSession getFoxSession()
  {  
      ProviderSession ps = null;
      try
      {
         ps = getProviderSession();
         // The fox session is read before the finally block closes the provider session. Each
         // client call below therefore opens and closes its own provider session.
         return ps.getFoxSession(this);
      }
      finally
      {
         if (ps != null)
            ps.close();
      }
  }
  //------------------------------------------------------------------------
  // Client API
  //------------------------------------------------------------------------

   /**
    * Get the engage status for a subscription interest.
    *
    * @param interestId The identifier for this interest.  Usually an ORD as a String.
    * @return True if the client has engaged this interest.  Otherwise false.
    */
   public boolean isEngaged(String interestId)
   {
      return getFoxSession().isEngaged(interestId);
   }

   /**
    * Engage interest without managing retries.
    *
    * @param interestId     The identifier for this interest.  Usually an ORD as a String.
    *
    * @throws Exception if there is an error.
    */
   public void engageNoRetry(String interestId)
           throws Exception
   {
      getFoxSession().engageNoRetry(interestId);
   }

    /**
    * Engage interest without managing retries.
    *
    * @param interestId     The identifier for this interest.  Usually an ORD as a String.
    * @param failFastPeriod duration in ms this request can wait
    *                       for connection to open.
    * @throws Exception if there is an error.
    */
   public void engageNoRetry(String interestId, long failFastPeriod)
           throws Exception
   {
      getFoxSession().engageNoRetry(interestId, failFastPeriod);
   }  

   /**
    * Engage live updates on the specified interest.
    *
    * @param interestId     The identifier for this interest.  Usually an ORD as a String.
    * @throws Exception if there is an error.
    */
   public void engageRetry(String interestId)
           throws Exception
   {
       getFoxSession().engageRetry(interestId);
   }

    /**
    * Disengage live updates on the specified interest.
    *
    * @param interestId The identifier for this interest.  Usually an ORD as a String.
    */
   public void disengage(String interestId)
   {
     getFoxSession().disengage(interestId);
   }
   
   public BValue invokeAction(BOrd componentOrd, String actionName, BValue arg)
           throws Exception
   {  
     // Actions go through the "point" channel of this station's fox connection. The target is
     // passed as the encoded ORD string.
     BPointChannel channel = 
       (BPointChannel) getFoxSession().getConnection().getChannels().get("point", BPointChannel.TYPE);

     return channel.invoke(componentOrd.encodeToString(), actionName, arg);
   }

   ////////////////////////////////////////////////////////////////
   // Spy
   ////////////////////////////////////////////////////////////////

   /**
    * Create a spy page for this object.  Prints the service
    * types, then calls inherited.
    */
   public void spy(SpyWriter out)
      throws Exception
   {
     // render the service types
     final Array services = getServiceTypes().sort();
     out.startTable(true); 
     out.w("<tr>");
     out.thTitle(services.size() + " Services");
     out.w("</tr>");

     for(Iterator it = services.iterator(); it.hasNext();)
     {
       final BTypeSpec service = (BTypeSpec)it.next();
       out.w("<tr>").td(service).w("</tr>");
     }
     out.endTable();
      super.spy(out);
   }

   private Object refLock;

   ////////////////////////////////////////////////////////////////
   // Object
   ////////////////////////////////////////////////////////////////

   public String toString(Context cx)
   {
      StringBuffer buf = new StringBuffer();
      // Example: foxPort 1911 and foxsPort -1 give a single fox ORD in the brackets. With foxsPort
      // 4911, a foxs ORD is added after a comma.
      buf.append(getStationName()).append(" [ ").
        append(BOrd.make(getIpHost().getAbsoluteOrd(), "fox:" + getFoxPort()).toString(cx));

      if (getFoxsPort() != -1)
        buf.append(", ").append(BOrd.make(getIpHost().getAbsoluteOrd(), "foxs:" + getFoxsPort()).toString(cx)); 

      buf.append(" ]");

      return buf.toString();
   }

   /*
  ----------------------------------------------------------------
  BProviderStation Icon 
  ----------------------------------------------------------------
  */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://niagaraDriver/rc/sysDefStation.png");  

  public BProviderStation()
  {
    initialize();
  }

  /**
   * initialize runs first so that refLock exists before any other state is set.
   */
  public BProviderStation(String stationName)
  {
    initialize();
    setStationName(stationName);
  }

}

package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;

import java.util.Comparator;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BNameList;

public abstract class ProviderSession implements SysDefSession
{


//////////////////////////////////////////////////////////////////////////
// SysDefSession
//////////////////////////////////////////////////////////////////////////


  /**
   * Get the name of this session.
   */
  public final String getSessionName()
  {
    // Falls back to "<anonymous>" when the context has no SESSION_NAME facet, or when there is no
    // base context.
    return getFacets().gets( SESSION_NAME, "<anonymous>" );
  }
  public static final String SESSION_NAME = "sessionName_";


  /**
   * Get the time this session was created.
   */
  public final BAbsTime getCreation()
  {
    return creation;
  }


//////////////////////////////////////////////////////////////////////////
// Operation
//////////////////////////////////////////////////////////////////////////


    /**
     * Check that the session is open and throw SysDefException if not.
     */
    protected void checkClosed() throws SysDefException
    {
        if (!isOpen())
        {
            throw new SysDefException("SysDefSession is closed.");
        }
    }

    /**
     * Make a list of Niagara stations from the given station names,
     * skipping names that are not found.
     */
    private final BINiagaraStation[] resolveStations( String[] queryArray )
    {
        // Typed BINiagaraStation, so trim() yields a BINiagaraStation[] and the cast below holds.
        Array     stations = new Array( BINiagaraStation.class );
        BINiagaraStation station;
        for( int i = 0; i < queryArray.length; i++ )
        {
            station = getStation( queryArray[ i ] );
            if( station != null )
                stations.add( station );
        }

        return (BINiagaraStation[])stations.trim();
    }


  /**
   * Close this session.
   */
  public final void close()
  {
    // The provider is told first, so it stops tracking the session before doClose releases
    // resources.
    provider.sessionClosed( this );
    doClose();
  }


  /**
   * Sysdef-specific close this session.
   */
  public abstract void doClose();

  public BINiagaraStation getLocalStation()
  {
    // Null when the provider has no entry for this station's own name.
    return getStation( Sys.getStation().getStationName() );
  }

  /**
   * Return the BINiagaraStation with stationName.
   * Return null if not present.
   *
   */

  public final BINiagaraStation getStation( String stationName )
  {
    checkClosed();
    return doGetStation( stationName );
  }

  /**
   * Return the BINiagaraStation with stationName.
   * Return null if not present.
   *
   */

  public abstract BProviderStation doGetStation( String stationName );

  public BINiagaraStation[] getSubordinates( BINiagaraStation origin )
  {
    checkClosed();
    return resolveStations( getRoleRefs( origin, BStationRole.subordinate ) );
  }


    /**
     * Return the supervising BINiagaraStations for the given origin.
     */

  public BINiagaraStation[] getSupervisors( BINiagaraStation origin )
  {
    checkClosed();
    return resolveStations( getRoleRefs( origin, BStationRole.supervisor ) );
  }

  private final String getFoxTunnelAuthority( BProviderStation parent, BProviderStation child )
  {
    StringBuffer buf = new StringBuffer();
    // Ordinal 0 addresses the child by station name; any other value uses the child's host, so the
    // parent need only know hosts. Example: host "fe80::1" with fox port 1911 gives
    // "[fe80::1]:1911"; a station named "B" gives "B:1911".
    if ( parent.getOnlyTunnelKnownStations().getOrdinal() == BBooleanPropertyState.ENABLED )
    {
      buf.append( child.getStationName() );
    }
    else
    {
      String ipAddr = child.getIpHost().getHostname();

      // bracket bare IPv6 addresses
      if ( ( ipAddr.indexOf( ':' ) != ipAddr.lastIndexOf( ':' ) ) &&
           !ipAddr.startsWith( "[" ) &&
           !ipAddr.endsWith( "]" ) )
      {
        buf.append( "[" ).append( ipAddr ).append( "]" );
      }
      else
      {
        buf.append( ipAddr );
      }

    }

    buf.append( ":" ).append( child.getFoxPort() );
    return buf.toString();
  }

 public BFoxSession getFoxSession( BINiagaraStation target )
  {
    BProviderStation targetStation = (BProviderStation)target;


    // Routes are sorted shortest first and each runs from the local station to the target, so
    // routes[0] is the shortest path. No route leaves len at 0.
    String[][] routes = getRoutes( null, targetStation.getStationName() );
    int len = 0;
    String[] routeArray = null;


    if (( routes != null ) && ( routes.length > 0 ))
    {
      routeArray = routes[ 0 ];
      len        = routeArray.length;
    }

    if (len <= 1)   // Direct session, no tunnel needed
    {
      Object host = BHost.getHost( targetStation.getIpHost().getHostname() );

      if (host == null)
      {
        if (Sys.getLocalHost().getHostAddress().equals( targetStation.getIpHost().getHostname() ))
          host = BLocalHost.INSTANCE;
        else
          host = targetStation.getIpHost();
      }

      int port = targetStation.getFoxPort();
      boolean useFoxs = false;
      // A positive foxs port wins over the plain fox port and switches the session to the secure
      // variant.
      if( targetStation.getFoxsPort() > 0 )
      {
        port = targetStation.getFoxsPort();
        useFoxs = true;
      }

      BFoxSession result = BFoxSession.make( null, (BHost) host, port, useFoxs );

      if (result.getCredentials() == null)
      {
        // Credentials come from the client connection of the target's own station (there is no
        // route here). Any failure is only printed, and the session is returned without them.
        try
        {
          BNiagaraStation station = (BNiagaraStation)provider.getNiagaraNetwork().getNiagaraStation( targetStation.getStationName() );
          BICredentials credentials = new BUsernameAndPassword( station.getClientConnection().getUsername(),
                                                                station.getClientConnection().getPassword() );
          result.setCredentials( credentials );
          result.getConnection().setUsername( ((BUsernameAndPassword)credentials).getUsername() );
          result.getConnection().setPassword( ((BUsernameAndPassword)credentials).getPassword() );
        }
        catch ( Throwable t )
        {
          t.printStackTrace();
        }
      }
      return result;
    }
    else
    {
      Array     array = new Array( String.class );
      Object    host = null;
      int       port = 1911; // default fox port
      BICredentials credentials = null;

      BISession session = provider.getSession();

      int idx = 1;
      // When the provider itself runs over fox, the new session reuses that connection's host,
      // port and credentials and extends its tunnel chain. So hops start at idx 1, the local
      // station.
      if ( session instanceof BFoxSession ) // If in a tunnel scenario, must use current needed port, host, and tunnelAuthorities
      {
        BFoxSession fox = (BFoxSession)session;
        credentials = fox.getCredentials();
        host = fox.getHost();
        port = fox.getPort();
        String[] tunnelAuthorities = fox.getTunnelAuthorities();
        if ( tunnelAuthorities != null )
        {
          for ( int n = 0; n < tunnelAuthorities.length; n++ )
          {
            array.add( tunnelAuthorities[ n ] );
          }
        }
      }
      else
      {
        // Otherwise the first hop is reached directly, and tunnel authorities start after it (idx
        // 2). Example: route [local, A, B, T] connects to A with authorities for B and T.
        BProviderStation proxyRoot = doGetStation( routeArray[ 1 ] );
        host = BHost.getHost( proxyRoot.getIpHost().getHostname() );
        if (host == null)
        {
          if (Sys.getLocalHost().getHostAddress().equals( proxyRoot.getIpHost().getHostname() ))
            host = BLocalHost.INSTANCE;
          else
            host = proxyRoot.getIpHost();
        }
        port = proxyRoot.getFoxPort();
        idx = 2;
        try
        {
          BNiagaraStation station = (BNiagaraStation)provider.getNiagaraNetwork().getNiagaraStation( routeArray[ 1 ] );
          credentials = new BUsernameAndPassword( station.getClientConnection().getUsername(),
                                                  station.getClientConnection().getPassword() );
        }
        catch ( Throwable t )
        {
          t.printStackTrace();
        }
      }

      BProviderStation parent;
      BProviderStation child;

      // Construct array of tunnelAuthorities
      for (int i = idx; i < len; i++)
      {
        parent = (BProviderStation)getStation( routeArray[ i-1 ] );
        child = (BProviderStation)getStation( routeArray[ i ] );
        array.add( getFoxTunnelAuthority( parent, child ) );
      }

      String[] tunnelAuthorities = (String[])array.trim();
      // Tunnelled sessions are always plain fox; the foxs port is only used for direct sessions.
      BFoxSession tunnelSession = BFoxSession.make( targetStation.getStationName(), (BHost) host, port, false, tunnelAuthorities );
      if ( tunnelSession.getCredentials() == null )
      {
        // Credentials are expected to be a BUsernameAndPassword here.
        tunnelSession.setCredentials( credentials );
        tunnelSession.getConnection().setUsername( ((BUsernameAndPassword)credentials).getUsername() );
        tunnelSession.getConnection().setPassword( ((BUsernameAndPassword)credentials).getPassword() );
      }
      return tunnelSession;
    }
  }



    /**
     * Find all routes from the start station (the local station if null)
     * to the specified station, shortest first.
     * Return an empty array if either station is not found.
     */
  public String[][] getRoutes(String fromStationName, String toStationName)
  {
    // A null start means the local station; if that is unknown, no routes are possible.
    if( fromStationName == null)
    {
        BINiagaraStation station = getLocalStation();
        if( station != null)
            fromStationName = station.getStationName();
        else
            return new String[0][0];
    }
    else // Verify requested station exists.
    if( getStation( fromStationName ) == null )
        return new String[0][0];

    BINiagaraStation toStation = null;

    if( ( toStation = getStation( toStationName ) ) == null )
      return new String[0][0];
    Array solutions = new Array( String[].class );
    Array path =      new Array( String.class );

    // The path is built from the target upward through supervisors; each solution is reversed so
    // it reads from start station to target.
    path.push( toStationName );
    getRoutes( path, solutions, getRoleRefs( toStation, BStationRole.supervisor ), fromStationName );
    String[][] result = (String[][])solutions.trim();
    // Lengths are never negative, so the subtraction cannot overflow.
    SortUtil.sort( result, result, new Comparator()
      {
        public final int compare( Object obj1, Object obj2 )
        {
          int s1 =  ( (String[])obj1 ).length;
          int s2 =  ( (String[])obj2 ).length;
          return s1 - s2;
        }
      } );
    return result;
  }

  private final void getRoutes( Array path, Array solutions, String[] supervisors, String localStationName )
  {
    for ( int i = 0; i < supervisors.length; i++)
    {
        // A station already on the path closes a cycle of supervisor refs; no route passes it twice.
        if( path.contains( supervisors[ i ] ) )
          continue;

        // Push before and pop after each branch keeps the path equal to the current chain of
        // supervisors while backtracking.
        path.push( supervisors[ i ] );

        // found solution
        if( supervisors[ i ].equals( localStationName ) )
          solutions.add( (String[])path.reverse().trim() );

        // recurse
        else
    {
      // A station made from the name alone is enough to look up its supervisor references.
      BProviderStation supervisor = new BProviderStation( supervisors[ i ] );
      getRoutes( path, solutions, getRoleRefs( supervisor, BStationRole.supervisor ), localStationName );
        }
        path.pop();
    }
  }


    /**
     * Return supervisor or subordinate role references.
     *
     */

  public final String[] getRoleRefs( BINiagaraStation origin, BStationRole role )
  {
    checkClosed();
    return doGetRoleRefs( origin, role );
  }

    /**
     * Return supervisor or subordinate role references.
     *
     */

  protected abstract String[] doGetRoleRefs( BINiagaraStation origin, BStationRole role );

  /**
   * Read the BProviderStation with the specified stationName.  Return null if not found.
   */
  public final BProviderStation read( String stationName )
  {
    checkClosed();
    return doRead(  stationName );
  }

  protected BProviderStation doRead( String stationName )
  {
    BProviderStation node = (BProviderStation)getStation( stationName );
    // Only the parts whose resolve bits are still clear are fetched, and then the node is marked
    // fully resolved. Later reads return it unchanged.
    if ( ( node != null ) && ( !node.getResolved().equals( BResolveBits.ALL ) ) )
    {
      // The host part must already be set when the station is obtained; only services and role
      // references are filled in lazily.
      if( !node.getResolved().getBit( BResolveBits.HOST ) )
        throw new IllegalStateException( "HOST should have been resolved." );

      if ( !node.getResolved().getBit( BResolveBits.SERVICES ) )
      {
        node.setServiceTypes( getServices( node ) );
      }

      if ( !node.getResolved().isBits( BResolveBits.NETWORK ) )
      {
        node.setSubordinates( BNameList.make( getRoleRefs( node, BStationRole.subordinate ) ) );
        node.setSupervisors(  BNameList.make( getRoleRefs( node, BStationRole.supervisor   ) ) );
      }

      node.setResolved( BResolveBits.ALL );
    }

    return node;
  }


    /**
     * Insert a station.
     */
  public final void insert( BProviderStation station )
    throws SysDefException
  {
    checkClosed();
    try
    {
      doInsert( station );
    }
    catch (SysDefException x)
    {
      throw x;
    }
    catch (Exception x)
    {
      throw new SysDefException("insert failed.", x);
    }
    provider.fireProviderEvent( BProviderEvent.makeInsert( station.getStationName() ) );
  }


    /**
     * Insert the station.
     * This SysDef-specific method need not be concerned about a closed session
     * or providerEvents.
     */
  protected abstract void doInsert( BProviderStation station );


    /**
     * Update the selected properties of a station.
     */
  public final BResolveBits update( BProviderStation station, BResolveBits toUpdate )
    throws SysDefException
  {
    return update( station, toUpdate, true );
  }

    /**
     * Update the selected properties of a station.
     */
  public final BResolveBits update( BProviderStation station, BResolveBits toUpdate, boolean commit )
    throws SysDefException
  {
    checkClosed();
    BResolveBits updatedBits  = BResolveBits.NONE;

    // Partial masks are rejected. Bits 1 or 2 may only appear as part of the full STATION set.
    if( !toUpdate.isBits( BResolveBits.STATION ) && ( toUpdate.getBit( BResolveBits.HOST ) || toUpdate.getBit( BResolveBits.SERVICES ) ) )
      throw new SysDefException( "toUpdate bits must be one of ALL, NONE, STATION, or NETWORK: " + toUpdate );

    try
    {
      updatedBits = doUpdate( station, toUpdate, commit );
    }
    catch (SysDefException x)
    {
      throw x;
    }
    catch (Exception x)
    {
      throw new SysDefException("update failed.", x);
    }

    provider.fireProviderEvent( BProviderEvent.makeUpdate( station.getStationName(), updatedBits ) );
    return updatedBits;
  }

    /**
     * Sysdef-specific update; return the bits that were updated.
     * Sysdef-specific can assume session is open;
     */
  protected abstract BResolveBits doUpdate( BProviderStation station, BResolveBits toUpdate, boolean commit );

    /**
     * Delete a station.
     * Return true if successful false otherwise.
     */
  public final boolean delete( BProviderStation station )
  {
    return delete( station.getStationName() );
  }

  public final boolean delete( String stationName )
  {
    checkClosed();
    boolean deleted = false;
    try
    {
      deleted = doDelete( stationName );
      // The delete event fires whenever doDelete returns, even when it returns false. Any
      // exception skips the event and yields false.
      provider.fireProviderEvent( BProviderEvent.makeDelete( stationName ) );
    }
    catch ( Exception e )
    {
    }

    return deleted;
  }

    /**
     * Return true of station was deleted, else false.
     * Sysdef-specific can assume session is open;
     * stationName will not be null.
     */
  protected abstract boolean doDelete( String stationName );

    /**
     * Persist a station.  If the station exists, do an update;
     * otherwise, insert it.
     */
    public final BResolveBits persist( BProviderStation station )
    {
        return persist(station, true);
    }

  public BResolveBits persist( BProviderStation station, boolean commit )
  {
    checkClosed();
    if ( getStation( station.getStationName() ) == null )
    {
      // With commit false, nothing is inserted, yet ALL is still returned as the bits that would
      // be written.
      if (commit)
        insert( station );
      return BResolveBits.ALL;
    }

    return update( station, BResolveBits.ALL, commit );
  }




  //////////////////////////////////////////////////////////////////////////
  // Context
  //////////////////////////////////////////////////////////////////////////

  public Context getBase()
  {
    return base;
  }

  public BObject getFacet( String key )
  {
    // A null base context yields no facets, no user and the system language.
    return ( base == null ) ? null : base.getFacet( key );
  }

  public BFacets getFacets()
  {
    return ( base == null ) ? BFacets.DEFAULT : base.getFacets();
  }

  public String getLanguage()
  {
    return ( base == null ) ? Sys.getLanguage() : base.getLanguage();
  }

  public BUser getUser()
  {
    return ( base == null ) ? null : base.getUser();
  }


  //////////////////////////////////////////////////////////////////////////
  // Utility
  //////////////////////////////////////////////////////////////////////////

  public ProviderSession( BSysDefProvider provider )
  {
    this( provider, null );
  }

  public ProviderSession( BSysDefProvider provider, Context base )
  {
    this.base = base;
    this.provider = provider;
    // Fixed at construction; getCreation never changes afterward.
    this.creation = BAbsTime.now();
  }

  private final Context                   base;
  private final BSysDefProvider           provider;
  private final BAbsTime                  creation;

}

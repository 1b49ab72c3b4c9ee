package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;

/**
 * Reaches the provider over fox through the "sysdef" channel. Reads and role lookups work; insert,
 * update, delete and read throw UnsupportedOperationException.
 */
public class FoxProviderSession
  extends ProviderSession
{

  public static final int SESSION_INIT = -1;
  private static final int SESSION_CLOSED = -2;

  /**
   * Session handle used with the sysdef channel.
   * SESSION_INIT until the session is opened, SESSION_CLOSED once
   * it has been closed.
   */
  private int sessionId;

  /**
   * The network used to reach the provider.
   */
  BNiagaraNetwork network;

  /**
   * The local station.
   */
  private BProviderStation local;

////////////////////////////////////////////////////////////////
// Networking Methods
////////////////////////////////////////////////////////////////

  protected BSysDefChannel getChannel()
  {

    // The channel is looked up on every call, so the current client connection is always used.
    BFoxSession fox = (BFoxSession)network.getSession();
    BFoxClientConnection conn = fox.getConnection();
    return (BSysDefChannel)
      conn.getChannels().get("sysdef", BSysDefChannel.TYPE);
  }

  /**
   * Get the provider repository handle of this session.
   */
  public int getSessionId()
  {
    return sessionId;
  }

  /**
   * Start the provider session.
   *
   * @param sessionId the remote handle to the sysdef session.
   */
  public void setOpen(int sessionId)
  {
    // A closed session rejects setOpen. A second call with any id throws, so the handle can only
    // be set once from SESSION_INIT.
    checkClosed();

    // Enforce setOpen is called once during init
    if (this.sessionId != SESSION_INIT)
    {
      throw new SysDefException(
        "Session id changed from "+ this.sessionId +" to "+ sessionId);
    }
    this.sessionId = sessionId;
  }

  /**
   * Mark this session as closed.
   */
  public void setClosed()
  {
    sessionId = SESSION_CLOSED;
  }

////////////////////////////////////////////////////////////////
// Operation Methods
////////////////////////////////////////////////////////////////

  public BINiagaraStation getLocalStation()
  {
    // local supplies only the name; the station returned comes from getStation.
    return getStation(local.getStationName());
  }

  /**
   * Look up a station in the provider repository.
   *
   * @param stationName the name of the station to look up.
   */
  public BProviderStation doGetStation(String stationName)
  {
    checkClosed();

    try
    {
      // A SysDefException is passed through unchanged. Any other failure is wrapped, and every
      // channel call below follows the same rule.
      return getChannel().getStation(this, stationName);
    }
    catch (SysDefException sde)
    {
      throw sde;
    }
    catch (Exception x)
    {
      throw new SysDefException("Operation failed.", x);
    }
  }

  /**
   * Verify that this session is open, and throw an exception
   * is it is not.
   */
  protected void checkClosed()
    throws SysDefException
  {
    if (sessionId == SESSION_CLOSED)
    {
      throw new SysDefException("SysDefSession has been closed.");
    }
  }

  public boolean isOpen()
  {
    // A session that was never opened still reports open until it is closed.
    return sessionId != SESSION_CLOSED;
  }

  public void doClose()
  {
    // A session that was never opened is marked closed without contacting the channel. An opened
    // session keeps its id here; only setClosed sets SESSION_CLOSED.
    if (sessionId == SESSION_INIT) setClosed();
    if (!isOpen()) return;
    try
    {
      getChannel().closeSession(this);
    }
    catch (SysDefException sde)
    {
      throw sde;
    }
    catch (Exception x)
    {
      throw new SysDefException("Operation failed.", x);
    }
  }

  public Array getServices(BINiagaraStation station) {
    checkClosed();
    try
    {
      return getChannel().getServiceTypes(this, station);
    }
    catch (SysDefException sde)
    {
      throw sde;
    }
    catch (Exception x)
    {
      throw new SysDefException("Operation failed.", x);
    }
  }

  public BINiagaraStation[] getSubordinates(BINiagaraStation station)
  {
    return getStations(station, BStationRole.subordinate);
  }

  public BINiagaraStation[] getSupervisors(BINiagaraStation station)
  {
    return getStations(station, BStationRole.supervisor);
  }

  private final BINiagaraStation[] getStations(BINiagaraStation station, BStationRole role)
  {
    checkClosed();
    try
    {
      return getChannel().getStations(this, station, role);
    }
    catch (SysDefException sde)
    {
      throw sde;
    }
    catch (Exception x)
    {
      throw new SysDefException("Operation failed.", x);
    }
  }

  public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
  {
    BINiagaraStation[] stations = null;
    // Only subordinate and supervisor are looked up; any other role gives an empty array.
    switch (role.getOrdinal())
    {
      case BStationRole.SUBORDINATE: stations = getSubordinates(station); break;
      case BStationRole.SUPERVISOR: stations = getSupervisors(station); break;
      default: return new String[0];
    }

    // names[i] is the name of stations[i].
    String[] names = new String[stations.length];
    for(int i=0; i<names.length; i++)
    {
      names[i] = stations[i].getStationName();
    }
    return names;
  }

  /**
   * Not supported by fox sessions.
   */
  public BProviderStation doRead(String stationName)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Not supported by fox sessions.
   */
  protected void doInsert(BProviderStation station)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }


  /**
   * Not supported by fox sessions.
   */
  protected BResolveBits doUpdate(BProviderStation station,
                          BResolveBits toUpdate,
                          boolean commit)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }


  /**
   * Not supported by fox sessions.
   */
  protected boolean doDelete(String stationName)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final void init()
  {
    sessionId = SESSION_INIT;
  }

  public FoxProviderSession(BNiagaraNetwork network,
                            BSysDefProvider provider,
                            Context cx)
  {
    super(provider, cx);
    init();
    this.network = network;
    // Slots are loaded before the local station is read from the network, and again on the station
    // itself.
    network.loadSlots();
    local = network.getLocalStation();
    local.loadSlots();
    sessionId = SESSION_INIT;
  }
}

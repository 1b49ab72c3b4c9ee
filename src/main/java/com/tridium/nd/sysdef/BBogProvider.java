package com.tridium.nd.sysdef;

import com.tridium.nd.util.ReentrantLock;

import java.util.HashMap;
import java.util.HashSet;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BBogProvider implements a thread-safe in memory station manager.
 *
 */
public class BBogProvider extends BSysDefProvider
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBogProvider.class);

  /**
   * @return the Type instance for this class.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started() throws Exception
  {
    super.started();
    // Runs after the superclass has finished its own start.
    startup();
  }

  /**
   * Create new provider session instance.
   */
  @Override
  public ProviderSession makeSession(Context base)
  {
    return new BogSession(this, base);
  }

  /**
   * Load the set of station names.
   */
  @Override
  protected void loadStationNames(HashSet inProvider)
  {
    SlotCursor slots = getProperties();
    // Only properties whose type is BProviderStation count as stations. Other slots on the
    // provider are ignored.
    while (slots.next(BProviderStation.class))
      inProvider.add(slots.property().getName());
  }

////////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////////

  private static class BogSession extends ProviderSession
  {
    public BogSession(BBogProvider  bog, Context base)
    {
      super(bog, base);
      this.bog = bog;
    }

    /**
     * Get a station without changing its state.
     */
    @Override
    public BProviderStation doGetStation(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        // The stored slot is never handed out. Callers get a fresh copy marked fully resolved, so
        // editing it leaves the provider unchanged.
        BProviderStation fromBog = (BProviderStation)bog.get(stationName);
        BProviderStation ps = null;

        if (fromBog != null)
        {
          ps = new BProviderStation();
          ps.copyFrom(fromBog);
          ps.setResolved(BResolveBits.ALL);
        }
        return ps;
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }

    @Override
    public boolean isOpen() { return !isClosed; }

    @Override
    public void doClose() { isClosed = true; }

    @Override
    public Array getServices(BINiagaraStation station)
    {
      // Only this method checks for a closed session. An unknown station yields an empty BTypeSpec
      // array, not null.
      checkClosed();
      BProviderStation ps = doGetStation(station.getStationName());
      return ps == null  ?  new Array(BTypeSpec.class)
        : ps.getServiceTypes();
    }

    @Override
    public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
    {
      BProviderStation ps = doGetStation(station.getStationName());
      // An unknown station yields an empty array, never null.
      return ps == null  ?  new String[0]  :  ps.getStationRefs(role);
    }

    /**
     * Read a station while holding its lock.  Can return null if no
     * station is stored under the name.
     */
    @Override
    protected BProviderStation doRead(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        return super.doRead(stationName);
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }

    /**
     * Insert a new station to this provider.  Throw SysDefException on exception.
     */
    @Override
    protected void doInsert(BProviderStation station) throws SysDefException
    {
      bog.stationLocks.lock(station.getStationName());
      try
      {
        // A copy is stored, so the caller's object is never placed in the provider.
        BProviderStation toInsert = new BProviderStation ();
        toInsert.copyFrom (station);
        bog.add(toInsert.getStationName(), toInsert, Flags.HIDDEN);
      }
      catch (DuplicateSlotException dse)
      {
        // A name already present as a slot is reported as a key violation.
        throw new SysDefException("Cannot insert station: station already exists (key violation) - " + station);
      }
      catch (Exception x)
      {
        x.printStackTrace();
        throw new SysDefException("Cannot insert station: " + station, x);
      }
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
    }

    /**
     * Update a station in this provider.  Throw SysDefException on exception.
     * If commit is true, then implementation must "commit" the updated databased.
     * If commit is false, just check for staleness.  This method returns the set
     * of BResolveBits for out of date fields. If station is unknown or all fields
     * are up to date return is BResolveBits.NONE.
     */
    @Override
    protected BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean commit) throws SysDefException
    {
      // Get the stored station and check for staleness
      BProviderStation ps = null;
      bog.stationLocks.lock(station.getStationName());
      try
      {
        // Nothing requested means nothing is read or written.
        if (toUpdate.equals(BResolveBits.NONE))
          return BResolveBits.NONE;

        ps = read(station.getStationName());
        // A missing station leaves through the NoSuchSlotException handler below, which reports
        // "not in provider".
        if (ps == null) throw new NoSuchSlotException("");
        // A part counts as stale only when the incoming version is strictly newer than the stored
        // one. Equal or older versions never overwrite.
        boolean stationStale = station.getStationVersion().newerThan(ps.getStationVersion());
        boolean networkStale = station.getNetworkVersion().newerThan(ps.getNetworkVersion());
        if (!stationStale && !networkStale)
          return BResolveBits.NONE;

        BResolveBits updatedBits = BResolveBits.NONE;

        if (stationStale && toUpdate.isBits(BResolveBits.STATION))
        {
          // With commit false, only the stale bits are reported and the stored copy is left alone.
          if (commit)
          {
            ps.setAlias(station.getAlias());
            ps.setAddress(station.getAddress());
            ps.setFoxPort(station.getFoxPort());
            ps.setFoxsPort(station.getFoxsPort());
            ps.setHttpPort(station.getHttpPort());
            ps.setHttpsPort(station.getHttpsPort());
            ps.setNiagaraDaemonPort(station.getNiagaraDaemonPort());
            ps.setNiagaraDaemonSslPort(station.getNiagaraDaemonSslPort());
            ps.setFoxTunneling(station.getFoxTunneling());
            ps.setHttpTunneling(station.getHttpTunneling());
            ps.setOnlyTunnelKnownStations(station.getOnlyTunnelKnownStations());
            ps.setProxyAuthenticationWhenTunneling(station.getProxyAuthenticationWhenTunneling());
            ps.setServices(station.getServices());
            ps.setStationVersion(station.getStationVersion());
          }
          updatedBits = updatedBits.turnOn(BResolveBits.STATION);
        }

        if (networkStale && toUpdate.getBit (BResolveBits.NETWORK))
        {
          if (commit)
          {
            ps.setSubordinates(station.getSubordinates());
            ps.setSupervisors(station.getSupervisors());
            ps.setNetworkVersion(station.getNetworkVersion());
          }
          updatedBits = updatedBits.turnOn(BResolveBits.network);
        }

        // None updated (only an unrequested part was stale) is a subset too: isBits(0) would say no.
        if (!updatedBits.equals(BResolveBits.NONE) && !toUpdate.isBits(updatedBits))
        {
          // Caught by the general handler below, so callers see it as a SysDefException.
          throw new IllegalStateException("updated bits should be subset of toUpdate.");
        }

        if (commit)
        {
          // Resolved bits are cleared before the station is written back.
          ps.removeResolved();
          bog.set(ps.getStationName(), ps);
        }

        return updatedBits;
      }
      catch (NoSuchSlotException nss)
      {
        throw new SysDefException("Cannot update: station not in provider: " + station);
      }
      catch (Exception x)
      {
        x.printStackTrace();
        throw new SysDefException("Cannot update station: " + station, x);
      }
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
    }

    /**
     * Delete the station of the specified name from this provider.  Return
     * true if the station was deleted; false otherwise.
     */
    @Override
    protected boolean doDelete(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        // This re-enters the same station lock from doGetStation. The nesting relies on the lock
        // counting holds per thread, and unlock removes the entry only when that count reaches
        // zero.
        BProviderStation ps = doGetStation(stationName);
        if (ps == null)
          return false;
        else
        {
          // Any exception here is printed and reported as false, the same as for a missing
          // station.
          bog.remove(stationName);
          return true;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace();
        return false;
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }

    ////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////

    private boolean isClosed = false;
    private BBogProvider bog;
  }

////////////////////////////////////////////////////////////////////
// LockManager Implementation
////////////////////////////////////////////////////////////////////

  /**
   * A Station specific lock manager.
   */
  private static class LockManager
  {

    /**
     * Blocks until the caller holds this station's lock. An interrupt does not end the wait. It is
     * recorded and restored once the lock is held. Every call must be paired with an unlock in a
     * finally block.
     */
    public void lock(String stationName)
    {
      ReentrantLock sLock = null;
      boolean wasInterrupted = false;
      try
      {
        // One monitor guards the whole map, so creating, acquiring and removing a lock cannot
        // interleave across threads.
        synchronized (locks)
        {
          while (true)
          {
            sLock = (ReentrantLock) locks.get(stationName);

            // if there is no existing lock...
            // insert a new lock for the name.
            if (sLock == null)
            {
              sLock = new ReentrantLock();
              locks.put(stationName, sLock);
              // The new lock is taken while still inside the monitor, so no other thread can claim
              // it first.
              sLock.lock();
              break;
            }

            // if we got the lock...break.
            if (sLock.tryLock())
              break;

            // otherwise wait and try to get the lock again...
            try
            {
              // Releases the map monitor while waiting. unlock() calls notifyAll, so waiters loop
              // and retry tryLock.
              locks.wait();
            }
            catch (InterruptedException ie)
            {
              wasInterrupted = true;
            }
          }
        } // synchronized.
      }
      finally
      {
        if (wasInterrupted) Thread.currentThread().interrupt();
      }
    }

    public void unlock(String stationName)
    {
      ReentrantLock sLock = null;
      synchronized (locks)
      {
        try
        {
          sLock = (ReentrantLock) locks.get(stationName);
          // Unlocking a name with no lock entry throws. Callers must only unlock names they have
          // locked.
          if (sLock == null)
            throw new NullPointerException();
          sLock.unlock();
          // The entry is dropped once fully released, so the map holds only stations that are
          // currently locked.
          if (sLock.getHoldCount() == 0)
            locks.remove(stationName);
        }
        finally // always wake threads waiting for a lock
        {
          locks.notifyAll();
        }
      }
    }

    private HashMap locks = new HashMap(19);

  }

  private final void initStationLocks ()
  { stationLocks = new LockManager (); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Public constructor.
   */
  public BBogProvider()
  {
    super();
    // The lock manager must exist before any session locks a station.
    initStationLocks ();
  }

  LockManager stationLocks;
}

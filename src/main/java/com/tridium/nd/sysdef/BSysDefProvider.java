package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.ReentrantReadWriteLock;

import java.util.HashSet;
import java.util.Iterator;

import javax.baja.driver.BDevice;
import javax.baja.driver.BNetworkExt;
import javax.baja.log.Log;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

/**
 * Provides access to a NiagaraNetwork's station definitions.
 * Access is granted through {@link ProviderSession}s which are
 * {@link #createSession(Context) created} while the provider is running.
 * When {@link #doShutdown shutdown} is called with the immediate flag,
 * all open sessions are closed and the provider stops; otherwise the
 * provider stays in the stopping state until the last open session
 * has been closed.
 * <p>
 * The startup, shutdown and purge actions are dispatched asynchronously
 * by {@link #post post}; the synchronous handlers are named doXXX.
 */
public abstract class BSysDefProvider
  extends BNetworkExt
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

public final static javax.baja.sys.Property state = newProperty(Flags.READONLY | Flags.TRANSIENT, BProviderState.stopped, null);

  public BProviderState getState() { return (BProviderState)get(state); }

  public void setState(BProviderState v) { set(state,v,null); }

public final static javax.baja.sys.Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getFaultCause() { return getString(faultCause); }

  public void setFaultCause(String v) { setString(faultCause,v,null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

public final static javax.baja.sys.Action startup = newAction(Flags.ASYNC, null);

  /**
   * Startup the provider, allowing access to sysDef.
   */
  public void startup() { invoke(startup, null, null); }

/**
 * The default argument is FALSE, so an invoke without an argument waits for open sessions.
 */
public final static javax.baja.sys.Action shutdown = newAction(Flags.ASYNC, BBoolean.FALSE, null);

  /**
   * Shutdown the provider.  If successful sysDef access will be
   * inaccessible.
   */
  public void shutdown(BBoolean immediate) { invoke(shutdown, immediate, null); }

public final static javax.baja.sys.Action purge = newAction(Flags.ASYNC, null);

  /**
   * Deletes all orphan stations in the provider now.
   */
  public void purge() { invoke(purge, null, null); }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

public final static javax.baja.sys.Topic providerEvent = newTopic(0, null);

  /**
   * Topic fired when the Provider generates major events.
   */
  public void fireProviderEvent(BProviderEvent event) { fire(providerEvent, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefProvider.class);

  private static final BIcon ICON = BIcon.std("cloud.png");

  /**
   * Handle to the log used by this class:
   * "niagara.sysdef".
   */
  protected static final Log log = Log.getLog("niagara.sysdef");

  /**
   * Return the network of this component as a BNiagaraNetwork.
   */
  public final BNiagaraNetwork getNiagaraNetwork()
  {
    // Throws ClassCastException if the network is not a BNiagaraNetwork.
    return (BNiagaraNetwork)getNetwork();
  }

  /**
   * Check for version compatibility.
   */
  public boolean isCompatible(Version version)
  {
    // Any version that is not null is accepted.
    return !version.isNull();
  }

////////////////////////////////////////////////////////////////
// Locking
////////////////////////////////////////////////////////////////

  /**
   * Used to synchronize calls to the purge method, and allow
   * periodic stations to be re-written.
   **/
  private ReentrantReadWriteLock purgeLock;

  /**
   * Lock for the sessions set and the allowSessions flag.
   */
  private Object sessionLock;

  /**
   * Whether new local sessions may be created.
   */
  private boolean allowSessions;

  /**
   * The currently active provider sessions.
   */
  private HashSet sessions;

  /**
   * The ticket of the scheduled purge.
   */
  private Clock.Ticket ticket;

  /**
   * A cache of the purge Invocation.
   */
  private Invocation purgeInvoke;

////////////////////////////////////////////////////////////////
// Sessions
////////////////////////////////////////////////////////////////

  /**
   * Cancel the scheduled purge task.
   */
  private final void cancelTicket()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
  }

  /**
   * Create a session, with the specified name, and the provided
   * context.  If the provider is not running
   * an exception is thrown.
   */
  public final ProviderSession createSession(String sessionName, Context cx)
  {
    // The name travels as the "sessionName_" facet layered over the caller's context, so the
    // caller's own facets are kept.
    return createSession(new BasicContext(cx, BFacets.make("sessionName_", sessionName)));
  }

  /**
   * Create a session, with the provided context.
   * If the provider is not running
   * an exception is thrown.
   */
  public final ProviderSession createSession(Context cx)
  {
    // A proxied provider is checked by its state, and its sessions are not added to the sessions
    // set; sessionClosed ignores them for the same reason.
    ProviderSession result = null;

    // When called via a proxy component space we need to throw an exception
    // if the provider is down.  Else we need to throw an exception if
    // allowSessions is false (including if the provider IS down)
    if (getComponentSpace().isProxyComponentSpace())
    {
      // Pin
      lease(1);

      // Checked after lease(1), so the state read is the one the lease brought in.
      if ( !getState().isRunning() )
      {
        throw new SysDefException("Provider is not running.");
      }
      result = new FoxProviderSession( getNiagaraNetwork(), this, cx );
    }
    else {
      // The allowSessions check and the add share one lock. Otherwise doShutdown could see an
      // empty set and move to stopped while a session is still being added.
      synchronized(sessionLock)
      {
        if ( !allowSessions )
        {
          throw new SysDefException("Provider is not running.");
        }
        result = makeSession(cx);
        sessions.add(result);
      }
    }
    return result;
  }

  /**
   * This is the local session factory method.
   * If this provider is running then it should create a session
   * in the local repository.
   */
  protected abstract ProviderSession makeSession(Context cx);

  /**
   * This method is called when a SysDefSession has been fully closed.
   * This session is no longer open and can be garbage collected.
   */
  public final void sessionClosed(ProviderSession session)
  {
    // Proxied sessions are not tracked locally
    if (getComponentSpace().isProxyComponentSpace())
    {
      return;
    }

    // The lock order is this, then sessionLock, the same as doStartup and doShutdown, so the two
    // paths cannot deadlock.
    synchronized(this)
    {
      synchronized(sessionLock)
      {
        sessions.remove(session);
        // If no sessions are open and the sysDef was shuting down
        // then move the Provider state to stopped
        if ( !allowSessions &&
             getState().isStopping() &&
             sessions.size() == 0)
        {
          setState(BProviderState.stopped);
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Service Methods
////////////////////////////////////////////////////////////////

  /**
   * Unblocks access to sysDef.  This allows access to SysDefSessions
   * to be granted and runs a {@link #purge Purge}.
   * <p>
   * Startup only proceeds when the provider is stopped.
   */
  public void doStartup()
  {
    synchronized(this)
    {
      if (!getState().isStopped())
      {
        StringBuffer err = new StringBuffer();
        err.append("Cannot startup the provider: ");
        // Running and starting return quietly, so repeated startups are harmless. Stopping and
        // faulted throw.
        switch (getState().getOrdinal())
        {
          case BProviderState.RUNNING:
          case BProviderState.STARTING:
            return;
          case BProviderState.STOPPING:
            err.append("It is in the process of shutting down.");
            break;
          case BProviderState.UNRECOVERABLE_ERROR: // Faulted
            err.append("An unrecoverable error has occured.");
            break;
          default: throw new IllegalStateException(getState().toString());
        }
        throw new SysDefException(err.toString());
      }

      // Inform the outside world we are starting.
      setState(BProviderState.starting);

      // Allow sessions to be created
      synchronized(sessionLock)
      {
        allowSessions = true;
      }

      // Persist the local station. If that throws, the provider is left unrecoverable, with the
      // cause, and takes no sessions.
      try
      {
        getNiagaraNetwork().getLocalStation().getPersistTask().execute();
      }
      catch (RuntimeException e)
      {
        synchronized(sessionLock)
        {
          allowSessions = false;
        }
        setFaultCause(e.toString());
        setState(BProviderState.unrecoverableError);
        throw e;
      }
      setState(BProviderState.running);
      // Purge any old data
      purge();
    }
  }

  /**
   * Stop anyone from creating new sessions on the provider.
   * If no sessions are open, or immediate is true, the open sessions
   * are closed and the provider is stopped; otherwise the provider
   * stops once the last open session has been closed.
   * <p>
   * Shutdown only proceeds when the provider is running, or when it is
   * stopping and immediate is true.
   */
  public void doShutdown(BBoolean immediate)
  {
    synchronized(this)
    {
      if (!getState().isRunning())
      {
        StringBuffer err = new StringBuffer();
        err.append("Cannot shutdown the provider: ");
        // Stopped and faulted return quietly. Stopping carries on only when immediate is true, to
        // force-close the sessions still open. Starting throws.
        switch( getState().getOrdinal() ) {
          case BProviderState.STOPPING:
            if (!immediate.getBoolean())
            {
              return;
            }
            break;
          case BProviderState.STOPPED:
            // intentional fall through...
          case BProviderState.UNRECOVERABLE_ERROR: // Faulted
            return;
          case BProviderState.STARTING:
            err.append("It is in the process of starting.");
            throw new SysDefException(err.toString());
          default: throw new IllegalStateException(getState().toString());
        }
      }

      // Inform the outside world we are stopping.
      setState(BProviderState.stopping);

      // Stop the purge cycle
      cancelTicket();

      // Stop all new sessions from being issued.
      synchronized(sessionLock)
      {
        allowSessions = false;

        // With no open sessions the provider stops at once. Otherwise a non-immediate shutdown
        // stays stopping until sessionClosed removes the last session.
        if ( sessions.size() == 0 )
        {
          setState(BProviderState.stopped);
        }
        else if ( immediate.getBoolean() )
        {
          // Cast each session back to an SysDefSession and close it.
          SysDefSession[] openSessions = (SysDefSession[])sessions.toArray(
            new SysDefSession[sessions.size()]);
          for (int i = 0; i < openSessions.length; i++)
          {
            if (log.isTraceOn())
            {
              log.trace("Forcing close of session: "+
                  ((ProviderSession)openSessions[i]).getSessionName());
            }

            openSessions[i].close();
          }

          // Close the sysdef channel of each fox server connection
          BServerConnections conns =
            getNiagaraNetwork().getFoxService().getServerConnections();
          // Each connection is handled on its own, so a failure on one still lets the rest be
          // closed.
          BFoxServerConnection[] serverConnections = (BFoxServerConnection[])
            conns.getChildren(BFoxServerConnection.class);
          for (int i = 0; i < serverConnections.length; i++)
          {
            BSysDefChannel channel = null;
            try
            {
              channel = (BSysDefChannel)
                serverConnections[i].getChannels().get("sysdef", BSysDefChannel.TYPE);
              channel.sessionClosed(null);
            }
            catch (Exception ex) { ex.printStackTrace(); }
          }
          setState(BProviderState.stopped);
        }
      }
    }
  }

  /**
   * This operation is responsible for deleting orphan Stations.
   * Starting at the local station, all subordinate references are walked
   * recursively.  Stations in the provider which are neither the local
   * station, one of its supervisors, nor reachable this way are
   * considered orphans and deleted.
   * <p>
   * If any orphans were found, each supervisor station in the network
   * is signalled to purge as well.
   * <p>
   * Once the doPurge action has completed the next invocation is scheduled
   * 12 hours in the future.
   */
  public void doPurge()
  {
    ProviderSession fw = null;
    try
    {
      // Cancelled first so that a manual purge does not leave a second scheduled purge behind; the
      // finally block schedules exactly one.
      cancelTicket();
      fw = createSession("Purge", null);

      final BProviderStation root = (BProviderStation)fw.getLocalStation();
      if (root != null)
      {
        final HashSet unreachable = new HashSet();
        // The names are loaded before the write lock is taken. The lock covers only the filtering
        // and the deletes, and it excludes any holder of blockPurge.
        loadStationNames(unreachable);

        purgeLock.writeLock().lock();
        try
        {
          // Remove the Local Station from the unreachable list.
          unreachable.remove(root.getStationName());

          // Remove the supervisors from the unreachable list.
          String[] supervisors = fw.getRoleRefs(root, BStationRole.supervisor);
          for (int i = 0; i < supervisors.length; i++)
          {
            unreachable.remove(supervisors[i]);
          }

          // Walk the subordinates and remove each one found from the
          // unreachable list.
          findReachable(root, unreachable, fw, new HashSet());

          // Delete any remaining unreachable stations
          Iterator iter = unreachable.iterator();
          String toDelete = null;
          while (iter.hasNext())
          {
            toDelete = (String)iter.next();
            if (log.isTraceOn())
            {
              log.trace("Purging orphan: "+ toDelete);
            }
            fw.delete(toDelete);
          }
        }
        finally
        {
          purgeLock.writeLock().unlock();
        }
        // If one or more orphans were found signal the supervisors
        // to purge as well.
        if (unreachable.size() != 0)
        {
          BDevice[] devices = getNiagaraNetwork().getDevices();
          BNiagaraStation station = null;
          for (int i = 0; i < devices.length; i++)
          {
            station = (BNiagaraStation)devices[i];
            if (station.getSysDef().getRole().isSupervisor())
            {
              if (log.isTraceOn())
              {
                log.trace("Forcing supervisor "+ devices[i].getName() +" to purge.");
              }
              station.getSysDef().getSyncTask().setSignalPurge(true);
            }
          }
        }
      }
      else
      {
        log.trace("Nothing to purge, the local host is not in the provider yet.");
      }
    }
    catch (Exception x)
    {
      if (log.isTraceOn())
      {
        log.trace("Purge failed: "+ x.getMessage());
      }
    }
    finally
    {
      if (fw != null)
      {
        fw.close();
      }
      // This runs on every path. A purge that failed, including one refused by createSession, is
      // still retried 12 hours later.
      ticket = Clock.schedule(this,
      BRelTime.makeHours(12), purge, null );
    }
  }

  /**
   * Implementation specific mapping of all the station names of
   * the stations who reside in the provider.
   *
   * @param names The list of station names who live in the provider.
   */
  protected abstract void loadStationNames(HashSet names);

  /**
   * Recursively filter objects out from the hand of the unreferenced
   * station names based on subordinate references from the current
   * station.
   * @param current Station of a subordinate results in the other station
   * being removed from the "hand".
   * @param unreachable The hand of unreferenced stations
   * @param fw The framework used to map subordinate name to station objects.
   * @param walked The names of the stations walked so far.
   */
  private final void findReachable(BINiagaraStation current,
                                   HashSet unreachable,
                                   ProviderSession fw,
                                   HashSet walked)
  {
    // getStation may return null for a referenced name the provider does not hold, which ends that
    // branch. A station already walked ends it too, so a cycle of subordinate refs is walked once.
    if (current == null || !walked.add(current.getStationName()))
    {
      return;
    }

    String[] subordinates = fw.getRoleRefs(current, BStationRole.subordinate);
    for (int i = 0; i < subordinates.length; i++)
    {
      // Each name is removed before its own subordinates are walked.
      unreachable.remove(subordinates[i]);
      findReachable(fw.getStation(subordinates[i]),
        unreachable, fw, walked);
    }
  }

////////////////////////////////////////////////////////////////
// Get & Set
////////////////////////////////////////////////////////////////

  /**
   * Blocks purging until unblockPurge is called.
   */
  final void blockPurge()
  {
    // Read side of purgeLock. Any number of holders may block purging together, and doPurge waits
    // for all of them. Each call must be matched by unblockPurge.
    purgeLock.readLock().lock();
  }

  /**
   * Releases the block taken by blockPurge.
   */
  final void unblockPurge()
  {
    purgeLock.readLock().unlock();
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
  }

  public void stopped() throws Exception
  {
    super.stopped();
    // Forces an immediate shutdown so that open sessions are closed whenever the component stops.
    shutdown(BBoolean.TRUE);
  }

////////////////////////////////////////////////////////////////
// Invocation
////////////////////////////////////////////////////////////////

  /**
   * Dispatches the purge, startup and shutdown actions to the
   * network's workers, falling back to the default post if the
   * workers are not running.
   */
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Only these three actions are sent to the network's workers. Returning null means the
    // invocation was queued there.
    if (action == BSysDefProvider.purge ||
        action == BSysDefProvider.startup ||
        action == BSysDefProvider.shutdown)
    {
      try
      {
        BNiagaraNetwork nn = (BNiagaraNetwork)getNetwork();
        Invocation i = new Invocation(this, action, argument, cx);
        try
        {
          nn.getWorkers().process(i);
          return null;
        }
        catch (NotRunningException ex) {}
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return super.post(action, argument, cx);
  }

  /**
   * The 'provider' image.
   */
  public BIcon getIcon() { return ICON; }

  /**
   * Spy information about the active sessions.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    BAbsTime now = BAbsTime.now();

    out.startTable(true);
    out.trTitle("Open Sessions", 3);
    out.w("<tr>");
    out.thTitle("Session Name");
    out.thTitle("Creation Time");
    out.thTitle("Time Open");
    out.w("</tr>");
    // Copied under sessionLock so the table sees a consistent set. Time open is the delta from
    // creation to the now taken above.
    synchronized( sessionLock )
    {
      ProviderSession[] arr = (ProviderSession[])sessions.toArray(
        new ProviderSession[sessions.size()]);
      for( int i=0; i<arr.length; i++)
      {
        ProviderSession session = arr[i];
        BAbsTime creation = session.getCreation();

        out.w("<tr>");
        out.td(XWriter.safeToString(session.getSessionName(), false));
        out.td(creation);
        out.td(creation.delta(now));
        out.w("</tr>");
      }
    }
    out.endTable();
    super.spy(out);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final void init()
  {
    purgeLock = new ReentrantReadWriteLock();
    sessionLock = new Object();
    allowSessions = false;
    sessions = new HashSet();
    ticket = null;
    purgeInvoke = new Invocation(this, purge, null, null);
  }

  public BSysDefProvider()
  {
    init();
  }

}

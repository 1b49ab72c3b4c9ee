/*
 * Runs a station's work one item at a time on a thread pool that the whole network shares.
 * postAsync appends a Runnable to a per-station CoalesceQueue and submits the StationWork drain to
 * the pool only when no drain is marked alive. A drain runs up to ten items, then resubmits itself
 * so other stations get pool time, and clears isAlive when it finds the queue empty. startWorker
 * binds to the network's BCyclicThreadPoolWorker and stopWorker unbinds it and empties the queue;
 * lock guards threadPool, while the StationWork monitor guards both queue and isAlive.
 */
package com.tridium.nd;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

/**
 * BStationWorker
 *
 */
public class BStationWorker extends BWorker
{ 

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////
  
  public IFuture postAsync(Runnable work)
  {
    boolean wasAlive = false;
    synchronized(lock)
    {
      // Work is rejected before it is queued if no pool is bound, either because startWorker found
      // no network or because stopWorker cleared it.
      if (threadPool == null) throw new NotRunningException();
    }
    synchronized(stationWork)
    {
      stationWork.queue.enqueue(work);
      // The enqueue, the read and the set happen under one monitor, so of several concurrent
      // posters only the first that finds isAlive false submits a drain.
      wasAlive = stationWork.isAlive;
      stationWork.isAlive = true;
    }
    
    if (!wasAlive) submitStationWork();
    return null;
  }

  private final void submitStationWork()
  {        
    // lock protects threadPool
    synchronized(lock)
    {
      try
      {
        threadPool.process(stationWork);
      }
      catch(Throwable e)
      {
        // isAlive is reset on failure so the next post tries to submit again; runtime exceptions
        // go back to the caller and anything else is printed.
        synchronized(stationWork) { stationWork.isAlive = false; }
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        e.printStackTrace();
      }
    }
  }
  
  public Worker getWorker()
  {
    synchronized(lock)
    {
      if (threadPool == null) return null;
      return threadPool.getWorker();
    }
  }
  
  protected void startWorker()
  {  
    synchronized(lock)
    {
      if (stationWork == null)
        stationWork = new StationWork();
      
      BNiagaraNetwork net = getNiagaraNetwork();
      if (net != null)
      {
        threadPool = net.getWorkers();
        // Without an enclosing network threadPool stays null, and postAsync then throws
        // NotRunningException.
        threadPool.register(this, -1);
      }
    }
  }
  
  protected void stopWorker()
  {    
    synchronized(lock)
    {
      if (threadPool != null)
      {
        threadPool.unregister(this);
        threadPool = null;
      }
    }
    if (stationWork != null)
      synchronized(stationWork) 
      { 
        // Queued work that has not run yet is discarded, and isAlive is cleared so that a post
        // after a restart submits a fresh drain.
        stationWork.queue.clear();
        stationWork.isAlive = false; 
      }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  private final BNiagaraNetwork getNiagaraNetwork()
  {
    // Assumes the parent is a BNiagaraStation; any other parent makes the cast fail.
    BNiagaraStation nt = (BNiagaraStation)getParent();
    return nt.getNiagaraNetwork();
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx) 
  { 
    try
    {
      // Prefixes the station name; if the parent is missing or is not a station, the plain form is
      // used instead.
      BNiagaraStation nt = (BNiagaraStation)getParent();
      return nt.getName()+':'+super.toString(cx);
    }
    catch(Exception e)
    {
      return super.toString(cx);
    }
  }
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();    
    out.trTitle("BStationWorker", 2);
    out.prop("StationWorkInQueue", ""+(stationWork == null ? 0 : stationWork.queue.size()));
    out.endProps();
    super.spy(out);
  }
  
////////////////////////////////////////////////////////////////
// StationWorker
////////////////////////////////////////////////////////////////
  
  class StationWork implements ICoalesceable, Runnable
  {
    public String toString() { return BStationWorker.this.toString(null)+":StationWork"; }    
    /**
     * The key is the instance itself, so only this drain coalesces with itself, and coalesce keeps
     * the other one.
     */
    public Object getCoalesceKey() { return this; }    
    public ICoalesceable coalesce(ICoalesceable other) { return other; }
    
    public void run()
    {        
      try
      {
        // run at most 10 queued items, then resubmit to share the pool
        int count = 10;
        while(true)
        {
          // Trace: count starts at 10 and drops before each item, so after the tenth item it
          // reaches 0 and the loop breaks to resubmit.
          count--;
          Runnable work = null;          
          synchronized(this)
          {
            try { work = (Runnable)queue.dequeue(); } catch(Throwable e) { e.printStackTrace(); }
            // isAlive is cleared under the same monitor as the dequeue, so a post arriving just
            // after sees false and submits a new drain.
            if (work == null) { isAlive = false; return; }
          }
        
          // A failing item is only printed, so it does not stop the items behind it.
          try { work.run(); } catch(Throwable e) { e.printStackTrace(); }
          if (count < 1) break;
        }
        // isAlive stays true across the resubmit, so posts made meanwhile do not submit a second
        // drain.
        BStationWorker.this.submitStationWork();
      }
      catch(Throwable e)
      {
        synchronized(this) { isAlive = false; }
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        e.printStackTrace();
      }
    }
       
    CoalesceQueue queue = new CoalesceQueue();  
    boolean isAlive = false;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
                       
  BCyclicThreadPoolWorker threadPool = null;
  StationWork stationWork = null;
  /**
   * Guards threadPool between startWorker, stopWorker, getWorker and submissions.
   */
  Object lock = new Object();

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BStationWorker() {}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static
  {    
    TYPE = Sys.loadType(BStationWorker.class);
  }

}

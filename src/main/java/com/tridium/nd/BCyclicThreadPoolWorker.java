/*
 * Runs registered objects on a fixed cycle through a shared thread pool: the first register builds
 * a coalescing queue, a pool worker that drains it and a monitor thread running run, and each scan
 * enqueues every object whose cycle time has elapsed, then waits on the registration table until
 * the nearest next due time. process is also the entry point for one-shot work, and when the
 * spy-work system property is set it wraps each submission to record counts, submit gaps and run
 * times. The registration table doubles as the monitor's lock and wake-up signal, so register and
 * unregister notify it, and removing the last entry stops the monitor, the pool and the queue.
 */
package com.tridium.nd;

import com.tridium.nd.spy.SpyCyclicThreadPoolWorker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/** 
 * BCyclicThreadPoolWorker
 */
public class BCyclicThreadPoolWorker
  extends BThreadPoolWorker
  implements Runnable
{

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.nd.BCyclicThreadPoolWorker(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCyclicThreadPoolWorker.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isParentLegal(BComponent parent) {
    // Only a BNiagaraNetwork may hold this component; spy relies on this when it casts the parent
    // to that type.
    return parent instanceof BNiagaraNetwork;
  }    
  
///////////////////////////////////////////////////////////
// register/unregister
///////////////////////////////////////////////////////////

  public final void register(Object work, long cycleTime)    
  {
    // Start, stop and table changes all happen under the table's lock, which the monitor also
    // holds while it scans, so a registration waits until the monitor is inside wait().
    synchronized(registeredObjects)
    {
      // Lazy start: the first registration after construction, or after the table was emptied,
      // builds the queue, the pool and the monitor.
      if (worker == null)
      {
        // A positive queueSize bounds the coalescing queue; zero or less uses the queue's default
        // constructor.
        if (queueSize > 0) queue = new CoalesceQueue(queueSize);
        else queue = new CoalesceQueue();
        worker = new ThreadPoolWorker(queue);
        worker.setMaxThreads(getMaxThreads());
        
        ThreadGroup tGroup;
        if (threadGroup != null) tGroup = threadGroup;
        else tGroup = Thread.currentThread().getThreadGroup();
        
        worker.start(tGroup,getWorkerThreadName());
        // isAlive must be true before the monitor starts, or the monitor's while test would end
        // its loop at once.
        isAlive = true;
        
        cycleMonitor = new Thread(tGroup, this, getWorkerThreadName()+"_CycleMonitor");
        cycleMonitor.start();
      }
      if (work instanceof Runnable)
      {
        Runnable r = (Runnable) work;
        // Runnables are keyed by a Work wrapper; findWork returns the wrapper already in the table
        // for this same instance, so registering it again updates the entry instead of adding a
        // second one.
        work = findWork(r);
      }
      // Removing and re-adding keeps the last execute time of an existing entry, so changing the
      // cycle time doesn't make it due at once; a new entry starts at -1 and runs on the next
      // scan.
      RegisteredObjectInfo info = (RegisteredObjectInfo) registeredObjects.remove(work);
      if (info == null)
      {
        info = new RegisteredObjectInfo(cycleTime);
      }
      else 
      {
        info = new RegisteredObjectInfo(cycleTime, info.lastExecuteTicks);
      }
      registeredObjects.put(work, info);
      // Wakes the monitor so a new or shorter cycle takes effect without waiting out the current
      // sleep.
      registeredObjects.notifyAll();
    }//synch
  }
  
  
  /**
   * Removes the entry; when the table becomes empty it clears isAlive, interrupts and drops the
   * monitor, stops the pool and clears the queue, so a later register starts all of them afresh.
   */
  public final void unregister(Object work)
  {
    synchronized(registeredObjects)
    {
      if (work instanceof Runnable)
      {
        Runnable r = (Runnable) work;
        work =  findWork(r);
      }
      registeredObjects.remove(work);
      if (registeredObjects.isEmpty())
      {
        isAlive = false;
        if (cycleMonitor != null)
        {
          cycleMonitor.interrupt();
        }      
        cycleMonitor = null;
        
        if (worker != null)
        {
          try
          {
            worker.stop();
          }
          finally
          {
            // The finally drops the pool reference even if stop throws, so the next register
            // builds a new one.
            worker = null;
          }
        }
        
        if(queue != null) queue.clear();
        queue = null;
      }//empty
      // This also wakes a monitor that was waiting, which then sees isAlive false and leaves its
      // loop.
      registeredObjects.notifyAll();
    }//synch
  }
    
  
  /**
   * Linear scan matching the wrapped runnable by identity; if none matches, a fresh Work is
   * returned but not stored.
   */
  private final Work findWork(Runnable r)
  {
    Work work;
    
    for(Enumeration e = registeredObjects.keys(); e.hasMoreElements();)
    {
      Object obj = e.nextElement();
      if (obj instanceof Work)
      {
        work = (Work) obj;
        if (work.runnable == r)
        {
          return work;
        }  
      }
    }
        
    return new Work(r);
  }


///////////////////////////////////////////////
// Methods
///////////////////////////////////////////////  

  public final void process(Object work)
  {
    // A local copy of the queue is used because unregister can set the field to null; with no
    // queue (nothing registered yet, or all removed) submitting throws NotRunningException.
    Queue queue = this.queue;
    if (queue != null)
    {
      if (spyWorkEnabled && work != null) 
      {
        SpyWorkInfo info;
        synchronized (spyWorkMap) 
        {
          // Stats are keyed by toString, so distinct objects with the same text share one
          // SpyWorkInfo.
          final String key = work.toString();
          info = (SpyWorkInfo)spyWorkMap.get(key);
          if (info == null) 
          {
            info = new SpyWorkInfo();
            info.name = key;
            if (spyWorkStackTracesEnabled) 
            {
              StringWriter out = new StringWriter();
              // The exception is built only to capture the caller's stack at the first submit; it
              // is never thrown.
              Exception e = new Exception();
              e.printStackTrace(new PrintWriter(out));
              info.stackTrace = out.toString();
            }
            spyWorkMap.put(key, info);
          }
          else 
          {
            BAbsTime now = BAbsTime.now();
            // Adds the gap since the previous submit; with submits at 0, 40 and 100 ms the total
            // is 100, and spyWorkInfo shows 100/(3-1) = 50 ms.
            info.totalMillisBtwnSubmits += (now.getMillis()-info.last.getMillis());
            info.last = now;
          }
          info.count++;
        }
        if (work instanceof Runnable) 
        {
          // The coalesceable wrapper passes the work's coalesce key through, so the queue still
          // coalesces it; work that isn't a Runnable is enqueued without a wrapper.
          if (work instanceof ICoalesceable) 
          {
            work = new SpyWorkWrapperCoaleasable((Runnable)work,info);
          }
          else 
          {
            work = new SpyWorkWrapper((Runnable)work,info);
          }
        }
      }
      queue.enqueue(work);
      // High-water mark of queue length, shown by spyRegisteredOverview.
      maxWorkInQueue = Math.max(maxWorkInQueue,queue.size());
    }  
    else throw new NotRunningException();
  }
  
  
  /**
   * Monitor loop for the thread started by register; the identity check also ends it once
   * unregister sets cycleMonitor to null or a newer monitor replaces it.
   */
  public final void run() 
  {
    synchronized(registeredObjects)
    {
      while (isAlive && cycleMonitor == Thread.currentThread())
      {
        try
        {
          long scanStartTicks = Clock.ticks();
          
          long sleepTime = -1;
          // Fallback sleep is at most 100 ticks even when every cycle is longer; a shorter cycle
          // lowers it.
          long minCycleTicks = 100;
          Object obj;
          RegisteredObjectInfo info;
          for(Enumeration enumeration=registeredObjects.keys(); 
            enumeration.hasMoreElements();)
          {
            long ticksTillNextExecute;
            
            obj = enumeration.nextElement();
            info = (RegisteredObjectInfo) registeredObjects.get(obj);
            // only process cycle registered objects
            if (info.cycleTime <= 0) continue;
            
            minCycleTicks = 
              Math.min(info.cycleTime, minCycleTicks);
            long lastExecute = info.lastExecuteTicks;
            // if work, then only one process at a time
            boolean isWork = obj instanceof Work;
            if (isWork)
            {
              Work w = (Work)obj;
              // A Work that is still running isn't queued again, and the due test uses its own
              // last finish time, so its cycle counts from when the run ended.
              if (w.alive) continue;  // next, work is executing
              lastExecute = w.lastExecuteTicks;
            }          
            
            long currentTicks = Clock.ticks();
            
            // Due when never run (-1) or when the cycle has elapsed; e.g. cycle 1000, last 5000,
            // now 6200: 1200 >= 1000, so it is enqueued and info's time becomes 6200.
            if (lastExecute < 0 || currentTicks - lastExecute >= info.cycleTime)
            {
              try
              {
                process(obj);
              }
              catch (Exception e)
              {
                throw e;
              }
              info.lastExecuteTicks = currentTicks; 
            }
            // Ticks until this entry is due again, counted from info's last enqueue time; for the
            // example above 6200+1000-6200 = 1000, and the smallest value over all entries sets
            // the wait.
            ticksTillNextExecute = info.lastExecuteTicks + info.cycleTime - currentTicks; 
              
            if (sleepTime < 0)
            {
              sleepTime = ticksTillNextExecute;
            }
            else
            {
              sleepTime = Math.min(sleepTime, ticksTillNextExecute);
            }
          }
          
          // With no cycled entries, or a negative wait, the loop falls back to minCycleTicks;
          // otherwise the wait is at least 100 ticks, so a 20 ms cycle is scanned about every 100
          // ms.
          if (sleepTime < 0) sleepTime = minCycleTicks;
          else if (sleepTime < 100) sleepTime = 100;
            
          lastScanTicks = Clock.ticks() - scanStartTicks;
          minScanTicks = Math.min(lastScanTicks, minScanTicks);
          maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
          sumScanTicks += lastScanTicks;
          lastSleepTicks = sleepTime;
          sumSleepTicks += lastSleepTicks;
          numScans++;
          // wait releases the table lock so register and unregister can run, and their notifyAll
          // ends the wait early.
          registeredObjects.wait(sleepTime);
        }
        catch(InterruptedException ie)
        {
          //do nothing
        }
        catch(Throwable t)
        {
          // Other failures, including ones thrown by process, are printed and the loop goes on to
          // the next scan.
          t.printStackTrace();
        }
      } // while
    } //synch
  }
  
  
///////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////

  public Worker getWorker() { return worker; }


///////////////////////////////////////////////////////////
// Work
///////////////////////////////////////////////////////////

  protected String getWorkerThreadName()
  {
    // The prefix given to the constructor names the pool and monitor threads; the no-argument
    // constructor leaves it null, so the superclass name is used.
    if (threadNamePrefix != null) return threadNamePrefix;
    else return super.getWorkerThreadName();
  }
  
  /**
   * No-ops here, because register and unregister start and stop the pool.
   */
  protected void startWorker() {}  
  protected void stopWorker() {}
  
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

public void spy(SpyWriter out)
  throws Exception
{
  new SpyCyclicThreadPoolWorker((BNiagaraNetwork)getParent()).write(out);
}

public void spyRegisteredOverview(SpyWriter out)
  throws Exception
{
  // Reads the scan statistics under the table lock, which the monitor holds while it updates them,
  // so the figures come from one finished scan.
  synchronized (registeredObjects)
  {
    out.startProps();
    out.trTitle("CyclicThreadPoolWorker",2);
    int numRegistered = registeredObjects.size();
    int numWork = 0;
    if (queue != null) numWork = queue.size();
    out.prop("WorkWaitingInQueue",String.valueOf(numWork));
    out.prop("MaxWorkWaitingInQueue",String.valueOf(maxWorkInQueue));  
    out.prop("RegisteredObjects", numRegistered +
      " (see table below for complete listing)");
    out.prop("ScansCompleted", String.valueOf(numScans));   
    out.prop("LastScanTicks", lastScanTicks + " ms");
    out.prop("MinScanTicks", minScanTicks + " ms");
    out.prop("MaxScanTicks", maxScanTicks + " ms");
    if (numScans > 0)
    {
      // Averages are shown only when numScans > 0, which avoids dividing by zero; e.g. 3 scans
      // totalling 12 ms show 4.0 ms.
      double avg = (sumScanTicks/(double)numScans);
      out.prop("AvgScanTicks", avg + " ms");
    }  
    out.prop("LastSleepTicks",lastSleepTicks + " ms");
    if (numScans > 0)
    {
      double avg = (sumSleepTicks/(double)numScans);
      out.prop("AvgSleepTicks",avg + " ms");
    }  

    out.endProps();
  }
}


public void spyRegisteredObjects(SpyWriter out)
  throws Exception
{
  int numRegistered = registeredObjects.size();
  if (numRegistered > 0)
  {
    out.startTable(true);

    out.trTitle("Registered Objects: " + BAbsTime.make(),6);

    out.w("<tr>").th("Object").th("CycleTime").th("LastCycleExecute")
      .th("alive").th("lastWorkExecute").th("ticksBtwnExecutes")
      .w("</tr>\n");

    Object obj;
    Work work;

    Enumeration enumeration = registeredObjects.keys();
    BFacets facets = BFacets.make("showMilliseconds", true);
    while(enumeration.hasMoreElements())
    {
      obj = enumeration.nextElement();
      boolean isWork = obj instanceof Work;
      work = isWork ? (Work) obj : null;
      RegisteredObjectInfo info = (RegisteredObjectInfo) registeredObjects.get(obj);

      // Tick stamps are turned into wall time as now minus the elapsed ticks; -1 means never and
      // shows n/a.
      out.tr(obj.toString(),
        (info.cycleTime > 0 ? info.cycleTime + " ms" : "n/a"),
        ((info.cycleTime > 0 && info.lastExecuteTicks >= 0)
          ? BAbsTime.now().subtract(BRelTime.make(Clock.ticks() - info.lastExecuteTicks)).toString(facets)
          : "n/a"),

        (isWork ? String.valueOf(work.alive) : "n/a"),

        (isWork && work.lastExecuteTicks >= 0
          ? (BAbsTime.now().subtract(BRelTime.make(Clock.ticks() - work.lastExecuteTicks)).toString(facets))
          : "n/a"),

        (isWork && work.ticksBetweenExecutes >= 0
          ? String.valueOf(work.ticksBetweenExecutes)
          : "n/a") );
    }
    out.endTable();
  }
}

public void spyWorker(SpyWriter out)
  throws Exception
{
  super.spy(out);
}

public void spyWorkInfo(SpyWriter out)
{
  out.startProps().prop("Spy Work: ", (spyWorkEnabled ? "Enabled" : "Disabled"));
  if (!spyWorkEnabled) 
  {
    out.endProps();
    return;
  }
  out.prop("Spy Work Limit: ",String.valueOf(spyWorkLimit))
    .prop("Max Work Time: ",BRelTime.make(maxWorkTime))
    .prop("Min Work Time: ",BRelTime.make(minWorkTime))
    .prop("Max Work: ",maxWorkName).endProps();  
  out.startTable(true);
  out.trTitle("Processed Work",7);
  out.w("<tr>")
     .thTitle("Index")
     .thTitle("Name")
     .thTitle("Count")
     .thTitle("Last Submit")
     .thTitle("Max")
     .thTitle("Min")
     .thTitle("Avg Millis Btwn Submits")
     .w("</tr>");
  synchronized (spyWorkMap) 
  {
    int index = 0;
    for(Iterator it = spyWorkMap.keySet().iterator(); it.hasNext(); ) 
    {
      final String name = (String)it.next();
      final SpyWorkInfo info = 
        (SpyWorkInfo)spyWorkMap.get(name);
      index++;
      String nameHtml = name;
      if (spyWorkStackTracesEnabled) 
      {
        final StringBuffer buff = new StringBuffer();
        // When stack traces are kept, each name links to its stack page by its 1-based row
        // position, which spyWorkStackTrace maps back to an entry.
        buff.append("<a href='spy:/niagaraNetwork/")
          .append(SpyCyclicThreadPoolWorker.spyName).append("/")
          .append(SpyCyclicThreadPoolWorker.workSpyName).append("/stack")
          .append(index).append("'>")
            .append(name).append("</a>");
        nameHtml = buff.toString();
      }
      // The average gap divides by count-1 because the first submit only sets the starting time; a
      // single submit shows "-".
      out.tr(String.valueOf(index),
       nameHtml,
       String.valueOf(info.count),
       info.last.toTimeString(BFacets.make("showMilliseconds", BBoolean.TRUE)),
       BRelTime.make(info.max),
       BRelTime.make(info.min),
       info.count > 1 ? String.valueOf(
          info.totalMillisBtwnSubmits/(info.count-1)) : "-");
    }
  }
  out.endTable();  
}

public void spyWorkStackTrace(final int index, final SpyWriter out) 
{
  SpyWorkInfo info = null;
  synchronized (spyWorkMap) 
  {
    if(spyWorkStackTracesEnabled && index <= spyWorkMap.size()) {
      // index is 1-based and follows the map's insertion order, the same order in which
      // spyWorkInfo numbers its rows.
      info = (SpyWorkInfo)spyWorkMap.values().toArray()[index-1];
    }
  }
  if(info != null) 
  {
    out.startProps()
       .prop("Spy Work Name: ", info.name)
       .endProps();
    out.w("<p>This is the stack trace when the Work was submitted. It's not an error...");
    out.w("<hr><pre>").w(info.stackTrace).w("</pre>");
  }
}
  
////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

class RegisteredObjectInfo
{
  RegisteredObjectInfo(long cycleTime)
  {
    this.cycleTime = cycleTime;
  }
  
  RegisteredObjectInfo(long cycleTime, long lastExecuteTicks)
  {
    this.cycleTime = cycleTime;
    this.lastExecuteTicks = lastExecuteTicks;
  }
  
  /**
   * A cycleTime of zero or less registers an object that is never cycled; lastExecuteTicks of -1
   * means it hasn't been queued yet.
   */
  long cycleTime;
  long lastExecuteTicks = -1;
}

/**
 * Wraps a registered Runnable so the monitor can see whether it is running and when it last
 * finished; equality follows the identity of the wrapped instance.
 */
static class Work 
  implements Runnable, ICoalesceable
{
  Work(Runnable r) { this.runnable = r; }
  
  public void run() 
  { 
    try
    {
      alive = true;
      runnable.run();
    }
    finally
    {
      // Done in finally so a runnable that throws still clears alive and records its finish;
      // otherwise the monitor would skip it on every scan.
      alive = false;
      long now = Clock.ticks();
      // e.g. finishes at 3000 and then 4500 give ticksBetweenExecutes 1500; the first run only
      // sets lastExecuteTicks.
      if (lastExecuteTicks >= 0) this.ticksBetweenExecutes = now - lastExecuteTicks;
      this.lastExecuteTicks = now;
    }
  }
                                 
  public boolean equals(Object obj)
  {
    if (obj instanceof Work)
    {
      return runnable == ((Work)obj).runnable;
    }
    else return false;
  }
  
  public int hashCode()
  {
    return runnable.hashCode();
  }
  
  public String toString() { return runnable.toString(); }
  
  
//////////////////////////////////////////////
// ICoalesceable
//////////////////////////////////////////////

  public Object getCoalesceKey() { return runnable; }
  
  /**
   * Coalescing keeps the newer item, and since the key is the runnable, queued items for the same
   * runnable share one key.
   */
  public ICoalesceable coalesce(ICoalesceable c) { return c; }

  Runnable runnable;
  
  /**
   * volatile because pool threads write these fields while the monitor and spy pages read them.
   */
  volatile boolean alive = false;
  volatile long lastExecuteTicks = -1;
  long ticksBetweenExecutes = -1;
}

private static class SpyWorkInfo 
{
  private String name;
  private long count;
  private BAbsTime last;
  private long totalMillisBtwnSubmits;
  private volatile long max;
  private volatile long min;
  private String stackTrace;
  private SpyWorkInfo() { initFields(); }
  private void initFields()
  {
    count = 0;
    last = BAbsTime.now();
    totalMillisBtwnSubmits = 0;
    max = 0;
    // min starts at Long.MAX_VALUE so the first measured run replaces it.
    min = Long.MAX_VALUE;
    stackTrace = "";
  }
} 

private static class SpyWorkMap extends LinkedHashMap 
{
  /**
   * Evicts the oldest inserted entry once size exceeds spyWorkLimit (1000 by default), which
   * bounds memory; the row indexes of the later entries then move down by one.
   */
  protected boolean removeEldestEntry(final Map.Entry eldest) 
  {
    return size() > spyWorkLimit;
  }
}

private class SpyWorkWrapperCoaleasable 
  extends SpyWorkWrapper 
  implements ICoalesceable 
{
  public Object getCoalesceKey() { return asCoalesceable().getCoalesceKey(); }
  public ICoalesceable coalesce(ICoalesceable coalesceable) 
  { 
    return asCoalesceable().coalesce(coalesceable);
  }
  private ICoalesceable asCoalesceable() { return (ICoalesceable)r; }
  private SpyWorkWrapperCoaleasable(final Runnable r, final SpyWorkInfo info) 
  {
    super(r,info);
  }
}

private class SpyWorkWrapper implements Runnable 
{
  public void run() 
  {
    final long t0 = Clock.ticks();
    try {
      r.run();
    }
    finally 
    {
      // Measured in finally so a run that throws is still timed; e.g. start 200 and end 350 give
      // 150, which updates the per-name and the worker-wide max and min.
      final long t = (Clock.ticks()-t0);
      if (t > info.max) info.max = t;
      if (t < info.min) info.min = t;
      
      if (t > maxWorkTime) 
      {
        maxWorkTime = t;
        maxWorkName = r.toString();
      }
      if(t < minWorkTime) 
      {
        minWorkTime = t;
      }
    }
  }
  public String toString() { return r.toString(); }
  /**
   * toString and hashCode come from the wrapped runnable, so the wrapper shows and hashes as that
   * runnable.
   */
  public int hashCode() { return r.hashCode(); }
  public boolean equals(final Object arg) 
  { 
    if(arg == null) return false;
    if(r == null) return false;
    return r.equals(arg);
  }
  private SpyWorkWrapper(final Runnable r, final SpyWorkInfo info) 
  {
    super();
    this.r = r;
    this.info = info;
  }
  
  protected Runnable r;
  private SpyWorkInfo info;
}

    
  /////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////// 
  
  private final void initFields()
  {
    // initFields runs on every constructor path, so each instance gets its table and fresh
    // counters.
    registeredObjects = new Hashtable();
    
    // The queue bound defaults to 150000 and can be set by system property; the four-argument
    // constructor overrides it.
    queueSize = Integer.getInteger("niagara.network.workerPool.queueSize", 150000).intValue();
    
    lastScanTicks = 0;
    minScanTicks = Long.MAX_VALUE;
    maxScanTicks = Long.MIN_VALUE;
    sumScanTicks = 0;
    numScans = 0;
    lastSleepTicks = 0;
    sumSleepTicks = 0;
    
    maxWorkInQueue = 0;
    
    // The spy map exists only when the spy-work property was set at class load, which matches the
    // check in process.
    spyWorkMap = spyWorkEnabled ? new SpyWorkMap() : null  ;
    
    maxWorkTime = 0;
    minWorkTime = Long.MAX_VALUE;
    maxWorkName = " - ";
  }
  
  public BCyclicThreadPoolWorker()
  {
    super();
    initFields();
  }

  public BCyclicThreadPoolWorker(String threadNamePrefix, int maxThreads)
  {
    this(null, threadNamePrefix, maxThreads);
  }
  
  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxThreads)
  {
    super(maxThreads);
    initFields();
    this.threadGroup = threadGroup;
    this.threadNamePrefix = threadNamePrefix;
  }

  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxThreads, int queueSize)
  {
    this(threadGroup, threadNamePrefix, maxThreads );
    this.queueSize = queueSize; 
  }
  
///////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////  
  
  Hashtable registeredObjects;
  String threadNamePrefix;
  ThreadGroup threadGroup;
  
  int queueSize;
  ThreadPoolWorker worker;
  Queue queue;
  
  /**
   * isAlive and cycleMonitor are read and written only under the table lock.
   */
  boolean isAlive;
  Thread cycleMonitor;
  
  long lastScanTicks = 0;
  long minScanTicks = Long.MAX_VALUE;
  long maxScanTicks = Long.MIN_VALUE;
  long sumScanTicks = 0;
  long numScans = 0;
  long lastSleepTicks = 0;
  long sumSleepTicks = 0;
  
  int maxWorkInQueue = 0;
  
  private Map spyWorkMap;
  private volatile long maxWorkTime;
  private volatile long minWorkTime;
  private volatile String maxWorkName;
  
  /**
   * Read once when the class loads, so later changes to these properties have no effect.
   */
  private static boolean spyWorkEnabled =
    Boolean.getBoolean("niagara.network.spywork");
  private static long spyWorkLimit =
    Long.getLong("niagara.network.spywork.limit",1000);
  private static boolean spyWorkStackTracesEnabled =
    Boolean.getBoolean("niagara.network.spywork.stacktrace");
  
}

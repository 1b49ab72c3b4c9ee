package com.tridium.nd.util;

import java.util.HashMap;

/**
 * Similar to java.util.concurrent.locks.ReentrantReadWriteLock.
 * Any number of threads may hold the read lock together. The write
 * lock is exclusive: it waits until no other thread holds either lock.
 * Both locks are re-entrant, and the writer may also take the read lock.
 */
public class ReentrantReadWriteLock
{
  public Lock readLock() { return readLock; }

  public Lock writeLock() { return writeLock; }

  /**
   * Read holds per thread, guarded by this object's monitor.
   */
  private final HashMap readers = new HashMap();
  private Thread writer;
  private int writeHolds;

  private final synchronized boolean tryRead()
  {
    Thread caller = Thread.currentThread();
    if (writer != null && writer != caller) return false;
    Integer n = (Integer)readers.get(caller);
    readers.put(caller, new Integer(n == null ? 1 : n.intValue() + 1));
    return true;
  }

  private final synchronized boolean tryWrite()
  {
    Thread caller = Thread.currentThread();
    if (writer == caller)
    {
      writeHolds++;
      return true;
    }
    // Only a free lock can be written: no writer and no reader but the caller.
    if (writer != null || readers.size() > (readers.containsKey(caller) ? 1 : 0)) return false;
    writer = caller;
    writeHolds = 1;
    return true;
  }

  /**
   * Wait on the monitor until the attempt succeeds. Like ReentrantLock,
   * an interrupt never makes it give up; the status is restored at the end.
   */
  private final synchronized void acquire(boolean write)
  {
    boolean wasInterrupted = Thread.interrupted();
    try
    {
      while (!(write ? tryWrite() : tryRead()))
      {
        try { wait(); } catch (InterruptedException e) { wasInterrupted = true; }
      }
    }
    finally
    {
      if (wasInterrupted) Thread.currentThread().interrupt();
    }
  }

  private final synchronized void releaseRead()
  {
    Thread caller = Thread.currentThread();
    Integer n = (Integer)readers.get(caller);
    if (n == null) throw new IllegalMonitorStateException("Not a reader.");
    if (n.intValue() == 1) readers.remove(caller);
    else readers.put(caller, new Integer(n.intValue() - 1));
    notifyAll();
  }

  private final synchronized void releaseWrite()
  {
    if (Thread.currentThread() != writer)
      throw new IllegalMonitorStateException("Not owner.");
    if (--writeHolds == 0)
    {
      writer = null;
      notifyAll();
    }
  }

  private final Lock readLock = new Lock()
  {
    public void lock() { acquire(false); }
    public boolean tryLock() { return tryRead(); }
    public void unlock() { releaseRead(); }
  };

  private final Lock writeLock = new Lock()
  {
    public void lock() { acquire(true); }
    public boolean tryLock() { return tryWrite(); }
    public void unlock() { releaseWrite(); }
  };
}

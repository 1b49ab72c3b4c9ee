/*
 * Provides a reentrant mutual-exclusion lock built on a Java monitor. Each outer call is forwarded
 * to one NonfairSync, whose owner thread and hold count are guarded by that Sync's monitor. lock
 * blocks, but tryLock never does. Each successful acquire needs one matching unlock by the owning
 * thread.
 */
package com.tridium.nd.util;

/**
 * Similar to java.util.concurrent.locks.ReentrantLock.
 */
public class ReentrantLock
  implements Lock
{
  abstract static class Sync {
    public abstract void lock();

    /**
     * Callers already hold this monitor. When holds is at Integer.MAX_VALUE the sum wraps
     * negative, so the Error fires instead of the count being corrupted.
     */
    final void incHolds()
    {
      int nextHolds = holds + 1;
      if (nextHolds < 0)
        throw new Error("Maximum lock count exceeded.");
      holds = nextHolds;
    }

    public boolean tryLock()
    {
      Thread caller = Thread.currentThread();
      synchronized(this)
      {
        if (owner == null)
        {
          owner = caller;
          holds = 1;
          return true;
        }
        // Reentry by the owner only raises the count, e.g. holds 1 becomes 2, which then needs two
        // unlocks.
        if (caller == owner)
        {
          incHolds();
          return true;
        }
        return false;
      }
    }

    public abstract void unlock();

    public synchronized int getHoldCount()
    {
      int holdCount = 0;
      // Threads other than the owner see 0, not the owner's count.
      if (isHeldByCurrentThread())
        holdCount = holds;
      return holdCount;
    }

    public synchronized boolean isHeldByCurrentThread()
    {
      boolean held = false;
      if (holds > 0 && Thread.currentThread() == owner)
        held = true;
      return held;
    }

    public synchronized boolean isLocked()
    {
      boolean locked = false;
      if (owner != null)
        locked = true;
      return locked;
    }
    protected synchronized Thread getOwner() { return owner; }

    private final void reset()
    {
      owner = null;
      holds = 0;
    }

    protected transient Thread owner;
    protected transient int holds;

    protected Sync()
    {
      reset();
    }
  }


  static final class NonfairSync extends Sync
  {

    public final void lock()
    {
      Thread caller = Thread.currentThread();
      synchronized(this)
      {
        if (owner == null)
        {
          owner = caller;
          holds = 1;
          return;
        }
        if (caller == owner)
        {
          incHolds();
          return;
        }
        // Clears any pending interrupt so wait() does not throw at once. Interrupts during waiting
        // are only recorded and the wait goes on, so interruption cannot abort lock.
        boolean wasInterrupted = Thread.interrupted();
        try {
          // Re-checks after each wakeup, because notify wakes one waiter but another caller may
          // take the lock first, in which case this thread waits again.
          do
          {
            try
            {
              wait();
            }
            catch(InterruptedException e)
            {
              wasInterrupted = true;
            }
          }
          while (owner != null);
          owner = caller;
          holds = 1;
        } finally {
          // Restores the interrupt status cleared above, once the lock is held.
          if (wasInterrupted)
            Thread.currentThread().interrupt();
        }
        return;
      }
    }

    public final synchronized void unlock()
    {
       if (Thread.currentThread() != owner)
          throw new IllegalMonitorStateException("Not owner.");
       // Only the last matching unlock releases ownership and wakes one waiting thread.
       if (--holds == 0) {
          owner = null;
          notify();
       }
    }

    public NonfairSync() {}
  }


  private final Sync sync = new NonfairSync();

  public void lock()
  {
    sync.lock();
  }

  public boolean  tryLock()
  {
    return sync.tryLock();
  }

  public void unlock() {
      sync.unlock();
  }

  public int getHoldCount()
  {
    return sync.getHoldCount();
  }

  public boolean isHeldByCurrentThread()
  {
    return sync.isHeldByCurrentThread();
  }

  public boolean isLocked()
  {
    return sync.isLocked();
  }
}

package com.tridium.nd.util;

/**
 * Similar to java.util.concurrent.locks.Lock.
 */
public interface Lock
{
  /**
   * Wait until the lock is held by the calling thread.
   */
  public void lock();

  /**
   * Take the lock only if it is free now; never blocks.
   */
  public boolean tryLock();

  /**
   * Release one hold of the lock.
   */
  public void unlock();
}

/*
 * Checks com.tridium.nd.util.ReentrantReadWriteLock between the test thread and one other thread.
 * Readers share the lock, a writer waits for readers, and readers wait for a writer. blockedUntil
 * shows a task on the other thread is stuck for 100 ms, releases the lock from the test thread,
 * then waits for the task to finish.
 */
package com.tridium.nd.util;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReentrantReadWriteLockTest
{
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * There is one thread, so a lock taken there in one submit is still owned by that same thread in
   * the next.
   */
  private final ExecutorService other = Executors.newSingleThreadExecutor();

  @AfterEach
  void stop() { other.shutdownNow(); }

  /** Fails unless the other thread's task is still blocked, then lets it go and waits for it. */
  private void blockedUntil(Future<?> f, Runnable release) throws Exception
  {
    assertThrows(TimeoutException.class, () -> f.get(100, MILLISECONDS));
    release.run();
    f.get(5, SECONDS);
  }

  @Test
  void readersShareAndWriterWaitsForThem() throws Exception
  {
    lock.readLock().lock();
    other.submit(() -> lock.readLock().lock()).get(5, SECONDS);
    other.submit(() -> lock.readLock().unlock()).get();
    blockedUntil(other.submit(() -> lock.writeLock().lock()), () -> lock.readLock().unlock());
  }

  @Test
  void writerExcludesReaders() throws Exception
  {
    lock.writeLock().lock();
    blockedUntil(other.submit(() -> lock.readLock().lock()), () -> lock.writeLock().unlock());
  }
}

// Stand-in for the host framework: a worker that runs its queue's items on up to maxThreads
// threads at once.
package javax.baja.util;

import java.util.concurrent.Semaphore;

public class ThreadPoolWorker
  extends Worker
{
  public ThreadPoolWorker(Queue queue) { super(queue); }

  public void setMaxThreads(int max) { slots = new Semaphore(max); }

  public synchronized void start(ThreadGroup group, String name)
  {
    this.group = group;
    this.name = name;
    super.start(group, name);
  }

  protected void execute(Runnable r)
  {
    slots.acquireUninterruptibly();
    Thread t = new Thread(group, () -> {
      try { r.run(); }
      catch (Throwable e) { e.printStackTrace(); }
      finally { slots.release(); }
    }, name + ":" + count++);
    t.setDaemon(true);
    t.start();
  }

  private volatile Semaphore slots = new Semaphore(Integer.MAX_VALUE);
  private ThreadGroup group;
  private String name;
  private int count;
}

// Stand-in for the host framework: a thread that runs the Runnables of a queue.
package javax.baja.util;

public class Worker
{
  public Worker(Queue queue) { this.queue = queue; }

  public Queue getQueue() { return queue; }
  public boolean isRunning() { return running; }

  public void start(String name) { start(null, name); }

  public synchronized void start(ThreadGroup group, String name)
  {
    if (running) return;
    running = true;
    Thread t = new Thread(group, this::loop, name);
    t.setDaemon(true);
    t.start();
  }

  public void stop() { running = false; }

  void loop()
  {
    while (running)
    {
      try
      {
        Runnable r = (Runnable)queue.dequeue(200);
        if (r != null) execute(r);
      }
      catch (InterruptedException e) { return; }
      catch (Throwable e) { e.printStackTrace(); }
    }
  }

  /** Runs one item; a pool hands it to one of its threads. */
  protected void execute(Runnable r) { r.run(); }

  private final Queue queue;
  volatile boolean running;
}

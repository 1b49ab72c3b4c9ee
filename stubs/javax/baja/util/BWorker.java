// Stand-in for the host framework: a component that owns a worker, started and stopped with it.
package javax.baja.util;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWorker
  extends BComponent
{
  public abstract Worker getWorker();

  /** Queues the work on the worker's queue. */
  public IFuture postAsync(Runnable r)
  {
    getWorker().getQueue().enqueue(r);
    return null;
  }

  public void started() throws Exception { startWorker(); }
  public void stopped() throws Exception { stopWorker(); }

  protected void startWorker() {}
  protected void stopWorker() {}

  public void spy(SpyWriter out) throws Exception
  {
    Worker w = getWorker();
    out.startProps();
    out.trTitle("Worker", 2);
    out.prop("running", w != null && w.isRunning());
    out.prop("queueSize", w == null ? 0 : w.getQueue().size());
    out.endProps();
  }

  public static final Type TYPE = Sys.loadType(BWorker.class);
}

// Stand-in for the host framework: a worker component with a pool of threads.
package javax.baja.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BThreadPoolWorker
  extends BWorker
{
  public static final Property maxThreads = newProperty(0, 4, null);

  public BThreadPoolWorker() {}
  public BThreadPoolWorker(int max) { setInt(maxThreads, max); }

  public int getMaxThreads() { return getInt(maxThreads); }

  public Worker getWorker()
  {
    if (worker == null) { worker = new ThreadPoolWorker(new Queue()); worker.setMaxThreads(getMaxThreads()); }
    return worker;
  }

  protected String getWorkerThreadName() { return "ThreadPoolWorker:" + getName(); }

  protected void startWorker() { ((ThreadPoolWorker)getWorker()).start(null, getWorkerThreadName()); }
  protected void stopWorker() { if (worker != null) worker.stop(); }

  private ThreadPoolWorker worker;

  public static final Type TYPE = Sys.loadType(BThreadPoolWorker.class);
  public Type getType() { return TYPE; }
}

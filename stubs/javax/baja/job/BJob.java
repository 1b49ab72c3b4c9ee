// Stand-in for the host framework: a job; submit() puts it under the station's job service and
// runs doRun on a thread of its own.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob
  extends BComponent
{
  public static final Property jobState = newProperty(3, BJobState.unknown, null);
  public static final Property progress = newProperty(3, 0, null);
  public static final Property startTime = newProperty(3, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(3, BAbsTime.NULL, null);
  public static final Action cancel = newAction(16, null);

  public BJobState getJobState() { return (BJobState)get(jobState); }
  public int getProgress() { return getInt(progress); }
  public void cancel() { invoke(cancel, null, null); }
  public JobLog log() { return log; }

  public abstract void doRun(Context cx) throws Exception;
  public void doCancel(Context cx) { set(jobState, BJobState.canceling); }

  /** Adds the job to the job service and starts it; answers its ord. */
  public BOrd submit(Context cx)
  {
    Sys.getService(BJobService.TYPE).add("job?", this);
    set(jobState, BJobState.running);
    set(startTime, BAbsTime.now());
    Thread t = new Thread(() -> {
      try { doRun(cx); }
      catch (Throwable e) { failed(e); }
      if (getJobState() == BJobState.canceling) canceled();
      else if (!getJobState().isComplete()) success();
    }, "Job:" + getName());
    t.setDaemon(true);
    t.start();
    return getNavOrd();
  }

  public void progress(int percent) { setInt(progress, percent); }
  public void success() { end(BJobState.success); }
  public void canceled() { end(BJobState.canceled); }
  public void failed(Throwable e) { log.failed("Job failed", e); end(BJobState.failed); }

  private void end(BJobState s)
  {
    set(endTime, BAbsTime.now());
    set(jobState, s);
  }

  private final JobLog log = new JobLog();

  public static final Type TYPE = Sys.loadType(BJob.class);
}

// Stand-in for the host framework: a component whose execute action runs doExecution(); when that
// throws, the cause is kept and it runs again after retryInterval until it succeeds or retrying
// stops. schedule() runs it after the subclass's delay; the cancel action stops and calls canceled().
package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BRetryableAction
  extends BComponent
{
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(0));
  public static final Property retryInterval = newProperty(0, BRelTime.makeSeconds(30));
  public static final Property faultCause = newProperty(3, "", null);
  /** Async: runs through post(). */
  public static final Action execute = newAction(16, null);
  public static final Action cancel = newAction(0, null);

  public String getFaultCause() { return getString(faultCause); }
  public void execute() { invoke(execute, null, null); }
  public void cancel() { invoke(cancel, null, null); }

  protected abstract void doExecution() throws Exception;
  protected void canceled() {}

  public void doExecute()
  {
    stopRetrying();
    try
    {
      doExecution();
      setString(faultCause, "");
    }
    catch (Exception e)
    {
      setString(faultCause, e.toString());
      synchronized (this) { retry = Clock.schedule(this, (BRelTime)get(retryInterval), execute, null); }
    }
  }

  public void doCancel()
  {
    stopRetrying();
    canceled();
  }

  /** Runs it once after the delay (a pending run or retry is replaced). */
  public synchronized void schedule()
  {
    stopRetrying();
    retry = Clock.schedule(this, (BRelTime)get(delay), execute, null);
  }

  /** A run is pending. */
  public synchronized boolean isRetryCondition() { return retry != null && !retry.isExpired(); }

  public synchronized void stopRetrying()
  {
    if (retry != null) retry.cancel();
    retry = null;
  }

  public void stopped() throws Exception { stopRetrying(); }

  private Clock.Ticket retry;

  public static final Type TYPE = Sys.loadType(BRetryableAction.class);
}

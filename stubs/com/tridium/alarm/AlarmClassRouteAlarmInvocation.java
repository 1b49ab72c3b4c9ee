// Stand-in for the host framework: a routing invocation on the alarm service's queue; keeps the
// exception its action body threw.
package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.util.Invocation;

public class AlarmClassRouteAlarmInvocation
  extends Invocation
{
  public static AlarmClassRouteAlarmInvocation make(BComponent target, Action action, BAlarmRecord r, Context cx)
  {
    return new AlarmClassRouteAlarmInvocation(target, action, r, cx);
  }

  private AlarmClassRouteAlarmInvocation(BComponent t, Action a, BAlarmRecord r, Context cx) { super(t, a, r, cx); }

  public void run()
  {
    try { getTarget().doInvoke(getAction(), getArgument(), getContext()); }
    catch (Exception e) { exception = e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
    finished = true;
  }

  public boolean isFinished() { return finished; }
  public Exception getException() { return exception; }

  private volatile boolean finished;
  private volatile Exception exception;
}

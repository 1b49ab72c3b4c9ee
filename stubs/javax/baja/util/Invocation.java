// Stand-in for the host framework: one action invocation, queued; run() runs the action body.
package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation
  implements Runnable, IFuture
{
  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  public BComponent getTarget() { return target; }
  public Action getAction() { return action; }
  public BValue getArgument() { return arg; }
  public Context getContext() { return cx; }

  /** Runs the body directly, never back through post(); no one waits for its result or failure. */
  public void run()
  {
    try { target.doInvoke(action, arg, cx); }
    catch (Throwable e) { }
    finally { finished = true; }
  }

  public boolean isFinished() { return finished; }

  public String toString() { return "Invocation " + action + " on " + target.toPathString(); }

  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;
  private volatile boolean finished;
}

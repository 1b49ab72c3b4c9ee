// Stand-in for the host framework: time and timers that invoke actions.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Clock
{
  private Clock() {}

  public static long ticks() { return System.nanoTime() / 1000000L; }
  public static long millis() { return System.currentTimeMillis(); }
  public static BAbsTime time() { return BAbsTime.now(); }

  /** A scheduled invocation of an action; cancel() stops it. */
  public static final class Ticket
  {
    public void cancel() { if (future != null) future.cancel(false); expired = true; }
    public boolean isExpired() { return expired || future != null && future.isDone(); }
    ScheduledFuture future;
    volatile boolean expired;
  }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = timer.schedule(() -> fire(c, action, arg), delay.getMillis(), TimeUnit.MILLISECONDS);
    return t;
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    long ms = Math.max(1, period.getMillis());
    t.future = timer.scheduleAtFixedRate(() -> fire(c, action, arg), ms, ms, TimeUnit.MILLISECONDS);
    return t;
  }

  private static void fire(BComponent c, Action action, BValue arg)
  {
    try { c.invoke(action, arg, null); }
    catch (Throwable e) { Sys.log.error("Clock ticket " + action, e); }
  }

  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Sys:Clock");
    t.setDaemon(true);
    return t;
  });
}

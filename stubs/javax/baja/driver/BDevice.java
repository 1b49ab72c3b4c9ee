// Stand-in for the host framework: a device of a network. Its status bits: disabled (it or its
// network not enabled), fault (configFail), down (its last ping failed, or none succeeded yet).
package javax.baja.driver;

import java.util.concurrent.ForkJoinPool;

import javax.baja.driver.util.BPingHealth;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public abstract class BDevice
  extends BComponent
  implements BIStatus
{
  public static final Property status = newProperty(3, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Property health = newProperty(1, new BPingHealth(), null);
  public static final Action ping = newAction(16, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v); }
  public String getFaultCause() { return getString(faultCause); }

  /** The status follows enabled however it is set (subclasses may override changed()). */
  public void set(Property p, BValue v, Context cx)
  {
    super.set(p, v, cx);
    if (p.getName().equals("enabled")) updateStatus(false);
  }
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  public boolean isDown() { return getStatus().isDown(); }
  public void ping() { invoke(ping, null, null); }

  public abstract Type getNetworkType();
  public abstract void doPing();
  public BDeviceNetwork getNetwork() { return ancestor(this, BDeviceNetwork.class); }
  public Log getLog() { return Log.getLog(getNetworkType().getModuleName()); }

  /** The nearest ancestor of c of that class, else null (the driver stand-ins find their network,
   *  device and device ext this way). */
  public static <T> T ancestor(BComplex c, Class<T> cls)
  {
    for (BComplex p = c.getParent(); p != null; p = p.getParent()) if (cls.isInstance(p)) return cls.cast(p);
    return null;
  }

  /** The descendants of c of that class, in tree order, looking only into children of class 'in'. */
  public static <T> T[] descendants(BComponent c, Class<T> cls, Class<?> in)
  {
    Array a = new Array(cls);
    collect(c, cls, in, a);
    return (T[])a.trim();
  }

  private static void collect(BComponent c, Class<?> cls, Class<?> in, Array a)
  {
    for (BComponent k : c.getChildComponents())
      if (cls.isInstance(k)) a.add(k);
      else if (in.isInstance(k)) collect(k, cls, in, a);
  }

  public void configFail(String cause) { fault = true; setString(faultCause, cause); updateStatus(false); }
  public void configOk() { fault = false; setString(faultCause, ""); updateStatus(false); }

  public void pingOk()
  {
    BPingHealth h = getHealth();
    h.setBoolean(BPingHealth.down, false);
    h.set(BPingHealth.lastOkTime, BAbsTime.now());
    updateStatus(false);
  }

  public void pingFail(String cause)
  {
    BPingHealth h = getHealth();
    h.setBoolean(BPingHealth.down, true);
    h.set(BPingHealth.lastFailTime, BAbsTime.now());
    h.setString(BPingHealth.lastFailCause, cause == null ? "" : cause);
    updateStatus(false);
  }

  /** The ping action goes through postPing(). */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    return action == ping ? postPing() : super.post(action, arg, cx);
  }

  protected IFuture postPing() { return postAsync(new Invocation(this, ping, null, null)); }

  public IFuture postAsync(Runnable work)
  {
    ForkJoinPool.commonPool().execute(work);
    return work instanceof IFuture ? (IFuture)work : null;
  }

  public void stationStarted() throws Exception { updateStatus(true); }

  /** Sets the status from the bits; if it changed (or force), tells every device ext (once the
   *  station has started). */
  void updateStatus(boolean force)
  {
    BDeviceNetwork n = getNetwork();
    boolean off = !getEnabled() || n != null && n.getStatus().isDisabled();
    BStatus s = BStatus.make((off ? BStatus.DISABLED : 0) | (fault ? BStatus.FAULT : 0) | (getHealth().getDown() ? BStatus.DOWN : 0));
    if (s.equals(getStatus()) && !force) return;
    set(status, s);
    if (isRunning() && Sys.isStationStarted()) for (Object e : getChildren(BDeviceExt.class)) ((BDeviceExt)e).updateStatus();
  }

  private volatile boolean fault;

  public static final Type TYPE = Sys.loadType(BDevice.class);
}

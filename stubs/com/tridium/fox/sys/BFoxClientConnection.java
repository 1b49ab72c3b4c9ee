// Stand-in for the host framework: the connection a station (or a desktop session) opens to another
// station. Interests keep it open: an engage opens it if needed, the last disengage closes it.
// Target: the owning NiagaraStation's remote host, Fox port and scheme (foxs goes the same plain
// way). A failed attempt marks the owning device down, an opened one up; while the device's
// network is in fault (e.g. unlicensed) or the device is disabled it refuses to connect.
package com.tridium.fox.sys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BHost;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

public class BFoxClientConnection
  extends BFoxConnection
{
  public static final Property port = newProperty(0, 1911, null);
  public static final Property useFoxs = newProperty(0, false, null);
  public static final Property username = newProperty(0, "", null);
  public static final Property password = newProperty(0, "", null);
  public static final Property retryPeriod = newProperty(0, BRelTime.makeSeconds(30), null);
  public static final Property lastFailureTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastFailureCause = newProperty(1, "", null);
  public static final Property nextAttemptTime = newProperty(1, BAbsTime.NULL, null);

  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v); }
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v); }
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v); }
  public String getPassword() { return getString(password); }
  public void setPassword(String v) { setString(password, v); }
  public BRelTime getRetryPeriod() { return (BRelTime)get(retryPeriod); }
  public BAbsTime getLastFailureTime() { return (BAbsTime)get(lastFailureTime); }
  public String getLastFailureCause() { return getString(lastFailureCause); }
  public BAbsTime getNextAttemptTime() { return (BAbsTime)get(nextAttemptTime); }

////////////////////////////////////////////////////////////////
// Interests
////////////////////////////////////////////////////////////////

  /** Anything that wants the connection open; compared by equals. */
  public interface Interest
  {
  }

  public static class StringInterest
    implements Interest
  {
    public StringInterest(String s) { this.s = s; }
    public boolean equals(Object o) { return o instanceof StringInterest && ((StringInterest)o).s.equals(s); }
    public int hashCode() { return s.hashCode(); }
    public String toString() { return s; }
    private final String s;
  }

  /** One engage; endTicks is 0 while it lasts. */
  public static class InterestLogItem
  {
    InterestLogItem(Object interest) { this.interest = interest; }
    public final Object interest;
    public final long startTicks = Clock.ticks();
    public volatile long endTicks;
  }

  public boolean isEngaged(Interest i) { synchronized (interests) { return interests.contains(i); } }
  public Interest[] getInterests() { synchronized (interests) { return interests.toArray(new Interest[0]); } }
  public InterestLogItem[] getInterestLog() { synchronized (interests) { return interestLog.toArray(new InterestLogItem[0]); } }

  /** Opens the connection if needed; on failure the interest is dropped and the cause thrown. */
  public void engageNoRetry(Interest i) throws Exception { engage(i, 0L, false); }

  /** Fails at once (EngageTimeoutException) if the last attempt failed less than failFastPeriod ms ago. */
  public void engageNoRetry(Interest i, long failFastPeriod) throws Exception { engage(i, failFastPeriod, false); }
  public void engageNoRetry(Interest i, long failFastPeriod, boolean wait) throws Exception { engage(i, failFastPeriod, false); }

  /** Keeps the interest; if the connection cannot open, tries again every retryPeriod while engaged. */
  public void engageRetry(Interest i) throws Exception { engage(i, 0L, true); }

  private void engage(Interest i, long failFast, boolean retry) throws Exception
  {
    synchronized (interests)
    {
      if (interests.add(i))
      {
        interestLog.add(new InterestLogItem(i));
        if (interestLog.size() > 100) interestLog.remove(0);
      }
    }
    try
    {
      if (!isConnected() && failed && System.currentTimeMillis() - getLastFailureTime().getMillis() < failFast)
        throw new EngageTimeoutException(getLastFailureCause());
      connect();
    }
    catch (Exception e)
    {
      if (!retry) { disengage(i); throw e; }
      scheduleRetry();
    }
  }

  /** Releases the interest; the connection closes when none is left. */
  public void disengage(Interest i)
  {
    synchronized (openClose)
    {
      synchronized (interests)
      {
        if (!interests.remove(i)) return;
        for (InterestLogItem l : interestLog) if (l.endTicks == 0 && l.interest.equals(i)) l.endTicks = Clock.ticks();
        if (!interests.isEmpty()) return;
      }
      close("No interests");
    }
  }

  /** Closes the connection; the interests stay. */
  public void manualDisconnect() { close("Manual disconnect"); }

////////////////////////////////////////////////////////////////
// Connect
////////////////////////////////////////////////////////////////

  private void connect() throws Exception
  {
    NiagaraStation st = getParentStation();
    synchronized (openClose)
    {
      if (isConnected()) return;
      try
      {
        if (st instanceof BDevice)
        {
          BDeviceNetwork n = ((BDevice)st).getNetwork();
          if (n != null && n.getStatus().isFault()) throw new IOException("Network fault: " + n.getFaultCause());
          if (((BDevice)st).getStatus().isDisabled()) throw new IOException("Disabled");
        }
        FoxMessage hello = makeHello(st != null);
        hello.add("fox.username", getUsername());
        if (tunnel != null) for (String a : tunnel) hello.add("fox.tunnel", a);
        BHost h = st != null ? st.getRemoteHost() : host;
        opened(FoxSession.connect(h.getHostname(), st != null ? st.getFoxPort() : getPort(), hello));
        failed = false;
      }
      catch (Exception e)
      {
        String cause = e.getMessage() != null ? e.getMessage() : e.toString();
        failed = true;
        set(lastFailureTime, BAbsTime.now());
        setString(lastFailureCause, cause);
        if (st instanceof BDevice) ((BDevice)st).pingFail(cause);
        throw e;
      }
      if (st instanceof BDevice) ((BDevice)st).pingOk();
      if (st != null) st.clientOpened();
    }
  }

  private void scheduleRetry()
  {
    synchronized (openClose)
    {
      if (retrying) return;
      retrying = true;
    }
    long ms = getRetryPeriod().getMillis();
    set(nextAttemptTime, BAbsTime.make(System.currentTimeMillis() + ms));
    retries.schedule(() -> {
      retrying = false;
      if (getInterests().length == 0 || isConnected()) return;
      try { connect(); } catch (Exception e) { scheduleRetry(); }
    }, ms, TimeUnit.MILLISECONDS);
  }

  void closed()
  {
    NiagaraStation st = getParentStation();
    if (st != null) st.clientClosed();
  }

  /** 803: the fw code of the session that made this connection's session (802, 806), else null. */
  public Object fw(int x, Object a, Object b, Object c, Object d) { return x == 803 && fwType != 0 ? Integer.valueOf(fwType) : super.fw(x, a, b, c, d); }
  /** No brand check is made here; the setting is only kept. */
  public void setCheckBrandCompatibility(boolean b) { checkBrand = b; }

  volatile int fwType;
  boolean checkBrand = true;
  /** Target of a connection that belongs to no station (a BFoxSession's). */
  BHost host;
  String[] tunnel;

  private final Set<Interest> interests = new LinkedHashSet<>();
  private final List<InterestLogItem> interestLog = new ArrayList<>();
  private volatile boolean failed, retrying;
  private static final ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "Fox:Retry"); t.setDaemon(true); return t; });

  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: the subscription state machine of proxies, driven by the point
// workers and by the proxies' own subscribe/unsubscribe callbacks. Each step holds the state lock
// and shows the new state (or the error) as the proxy's subscription status.
package com.tridium.nv.point;

import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.driver.point.BProxyExt;

import static com.tridium.nv.point.BSubscriptionState.*;

public final class NiagaraProxyExtSupport
{
  private NiagaraProxyExtSupport() {}

  /** Unique in this process. */
  public static int newMessageId() { return ids.incrementAndGet(); }

  public static String toTraceString(INiagaraProxyExt ext)
  {
    return ext.getPointId() + " [mid=" + ext.getMessageId() + " " + ext.getSubscriptionState() + "]";
  }

  /** Stores the error (null clears it); an error also faults a proxy ext. */
  public static void setSubscriptionError(INiagaraProxyExt ext, String error)
  {
    ext.commitSubscriptionError(error);
    if (error != null && ext instanceof BProxyExt) ((BProxyExt)ext).readFail(error);
    ext.setProxySubscriptionStatus(error != null ? error : ext.getSubscriptionState().getTag());
  }

  /** The proxy's point gained subscribers: the worker subscribes it on its next pass. */
  public static void subscribed(INiagaraProxyExt ext) { move(ext, null, null); }

  /** No longer wanted (or reset): a subscription the server may hold is unsubscribed first. */
  public static void unsubscribed(INiagaraProxyExt ext)
  {
    synchronized (lock(ext))
    {
      BSubscriptionState s = ext.getSubscriptionState();
      if (s == subscribed || s == sendingSubscribe) move(ext, null, pendingUnsubscribe);
      else if (s == pendingSubscribe) move(ext, null, unsubscribed);
      else move(ext, null, null);
    }
  }

  /** The session ended: the server dropped everything, so all but errors start over. */
  public static void close(INiagaraProxyExt ext)
  {
    synchronized (lock(ext)) { move(ext, null, ext.getSubscriptionState() == proxyError ? null : unsubscribed); }
  }

  public static void pendingSubscribe(INiagaraProxyExt ext) { move(ext, unsubscribed, pendingSubscribe); }
  public static void sendingSubscribe(INiagaraProxyExt ext) { move(ext, null, sendingSubscribe); }
  public static void sentSubscribe(INiagaraProxyExt ext) { move(ext, sendingSubscribe, subscribed); }
  public static void sendingUnsubscribe(INiagaraProxyExt ext) { move(ext, null, sendingUnsubscribe); }
  public static void sentUnsubscribe(INiagaraProxyExt ext) { move(ext, sendingUnsubscribe, unsubscribed); }
  public static void proxyError(INiagaraProxyExt ext) { move(ext, null, proxyError); }

  /** Moves to 'to' when the state is 'from' (any when null). */
  private static void move(INiagaraProxyExt ext, BSubscriptionState from, BSubscriptionState to)
  {
    synchronized (lock(ext))
    {
      BSubscriptionState s = ext.getSubscriptionState();
      if (to != null && (from == null || s == from)) ext.setSubscriptionState(s = to);
      String err = ext.getSubscriptionError();
      ext.setProxySubscriptionStatus(err != null && s != unsubscribed ? err : s.getTag());
    }
  }

  /** The station's state lock; the ext itself when it is not (yet) under a station. */
  private static Object lock(INiagaraProxyExt ext)
  {
    try { Object l = ext.getStateLock(); if (l != null) return l; }
    catch (RuntimeException e) { }
    return ext;
  }

  private static final AtomicInteger ids = new AtomicInteger();
}

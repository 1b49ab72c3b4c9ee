// Stand-in for the host framework: the states of a proxy's subscription to its remote point.
package com.tridium.nv.point;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSubscriptionState
  extends BFrozenEnum
{
  public static final BSubscriptionState unsubscribed = new BSubscriptionState(0);
  public static final BSubscriptionState pendingSubscribe = new BSubscriptionState(1);
  public static final BSubscriptionState sendingSubscribe = new BSubscriptionState(2);
  public static final BSubscriptionState subscribed = new BSubscriptionState(3);
  public static final BSubscriptionState pendingUnsubscribe = new BSubscriptionState(4);
  public static final BSubscriptionState sendingUnsubscribe = new BSubscriptionState(5);
  public static final BSubscriptionState proxyError = new BSubscriptionState(6);

  private BSubscriptionState(int ordinal) { super(ordinal); }

  public static final BSubscriptionState DEFAULT = unsubscribed;
  public static final Type TYPE = Sys.loadType(BSubscriptionState.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a proxy of one remote value that the point workers subscribe.
package com.tridium.nv.point;

import javax.baja.sys.BValue;

public interface INiagaraProxyExt
{
  int getMessageId();
  String getPointId();
  /** "b", "n", "e", "v" or "s" (interned literals). */
  String getPointType();
  boolean isActionFetchRequired();
  void updateActions(BVirtualAction[] actions);
  void readValueOk(BValue value);
  boolean isPointSubscribed();
  boolean isDisabled();
  Object getStateLock();

  BSubscriptionState getSubscriptionState();
  void setSubscriptionState(BSubscriptionState state);
  String getSubscriptionError();
  void setSubscriptionError(String error);
  void commitSubscriptionError(String error);
  void setProxySubscriptionStatus(String status);

  void pendingSubscribe();
  void sendingSubscribe();
  void sentSubscribe();
  void sendingUnsubscribe();
  void sentUnsubscribe();
}

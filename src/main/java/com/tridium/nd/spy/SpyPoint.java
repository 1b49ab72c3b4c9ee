/*
 * Renders one client proxy point's spy page as a property table: its path, point id and type,
 * tuning limits, how long ago it was last read, and its subscription state, error, status and
 * value.
 */
package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

/**
 * The page of one client proxy point: what it asks of the remote station and how far it got.
 */
public class SpyPoint
  extends Spy
{
  public SpyPoint(BNiagaraProxyExt ext) { this.ext = ext; }

  public void write(SpyWriter out)
    throws Exception
  {
    // Read once, so the zero check and the age below use the same value.
    long lastRead = ext.getTuning().getLastReadTicks();
    out.startProps("Proxy Point " + ext.getParent().getName());
    out.prop("path", ext.toPathString());
    out.prop("pointId", ext.getPointId());
    out.prop("pointType", ext.getPointType());
    out.prop("messageId", ext.getMessageId());
    out.prop("tuningPolicy", ext.getTuningPolicyName());
    out.prop("minUpdateTime", ext.getNiagaraTuningPolicy().getMinUpdateTime());
    out.prop("maxUpdateTime", ext.getNiagaraTuningPolicy().getMaxUpdateTime());
    // Zero means never read and shows as a dash; otherwise the age is now minus the read, e.g. now
    // 4000 and read at 1000 gives BRelTime.toString(3000).
    out.prop("lastRead", lastRead == 0L ? "-" : BRelTime.toString(Clock.ticks() - lastRead));
    out.prop("pointSubscribed", ext.isPointSubscribed());
    out.prop("subscriptionState", ext.getSubscriptionState());
    out.prop("subscriptionError", ext.getSubscriptionError());
    out.prop("subscriptionStatus", ext.getSubscriptionStatus());
    out.prop("status", ext.getStatus());
    out.prop("readValue", ext.getReadValue());
    out.endProps();
  }

  public final BNiagaraProxyExt ext;
}

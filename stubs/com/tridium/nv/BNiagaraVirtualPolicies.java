// Stand-in for the host framework: the network-wide side of virtuals; its licence check is asked
// (once) before any virtual loads.
package com.tridium.nv;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNiagaraVirtualPolicies
  extends BComponent
{
  protected abstract boolean checkLicense();

  public final synchronized boolean isLicensed()
  {
    if (licensed == null) licensed = checkLicense();
    return licensed;
  }

  /** Runs the work off the caller's thread. */
  public abstract void postAsync(Runnable runnable);

  private Boolean licensed;

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualPolicies.class);
}

package com.tridium.nd.virtual;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.BNiagaraVirtualPolicies;

import javax.baja.license.Feature;
import javax.baja.nre.util.Array;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualNetworkExt extends BNiagaraVirtualPolicies.
 */
public final class BNiagaraVirtualNetworkExt
  extends BNiagaraVirtualPolicies
{
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNetworkExt.class);

//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

  /**
  * Is parent legal.
  */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Only legal directly under a BNiagaraNetwork; getNiagaraNetwork casts the parent on that
    // basis.
    return parent instanceof BNiagaraNetwork;
  }

  /**
  * Verify license.
  */
  @Override
  protected boolean checkLicense()
  {
    try
    {
      Feature f = Sys.getLicenseManager().checkFeature("tridium", "niagaraDriver");
      // Virtuals need the niagaraDriver feature with its "virtual" attribute true. A missing
      // attribute counts as unlicensed.
      return f.getb("virtual", false);
    }
    catch (Exception e) 
    {
      // Any failure while checking, including an absent feature, is printed and treated as
      // unlicensed.
      System.out.println("niagaraDriver for Niagara Virtuals not licensed...");
      e.printStackTrace();
      return false;
    }
  }

  /**
  * Get status of the parent NiagaraNetwork.
  */
  public BStatus getStatus() { return getNiagaraNetwork().getStatus(); }

  /**
  * Process operations using background thread.
  */
  public void postAsync(Runnable runnable)
  {
    // Work runs on the parent network's worker pool, not on the caller's thread.
    getNiagaraNetwork().getWorkers().process(runnable);
  }

  /**
  * Get array of top level station names for client side discovery.
  */
  public String[] getStationNames()
  {
    Array nameArray = new Array(String.class);
    findStationNames(getNiagaraNetwork(), nameArray);
    return (String[])nameArray.trim();
  }

  /**
  * Find top level station names for client side discovery.
  */
  private void findStationNames(BComponent comp, Array nameArray)
  {
    // guard
    if (comp == null) return;

    // if a NiagaraStation, simply add station name and return
    if (comp instanceof BNiagaraStation)
    {
      // The search stops at a station, so nothing below a station is searched further.
      nameArray.add(((BNiagaraStation)comp).getStationName());
      return;
    }

    // otherwise recursively search network for stations
    BComponent[] kids = comp.getChildComponents();
    for(int i=0; i<kids.length; ++i)
      findStationNames(kids[i], nameArray);
  }

  /**
  * Get the associated NiagaraNetwork.
  */
  private BNiagaraNetwork getNiagaraNetwork()
  {
    // Null when the extension has no parent. getStationNames then returns an empty array, because
    // findStationNames ignores null.
    return (BNiagaraNetwork)getParent();
  }

}

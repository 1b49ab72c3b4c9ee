/*
 * Marks actions that come from a remote station as a distinct type of virtual action. The subclass
 * adds no fields or behaviour beyond its own registered type, so everything else comes from
 * BVirtualAction.
 */
package com.tridium.nd.point;

import com.tridium.nv.point.BVirtualAction;

import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProxyAction is BVirtualAction subclass for actions that
 * are proxied from a remote station.
 */
public class BProxyAction
  extends BVirtualAction
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BProxyAction() {}

  public BProxyAction(String actionName,
                      String actionDisplayName,
                      Type actionReturn,
                      Type actionParam,
                      int actionFlags,
                      BFacets actionFacets)
  {
    // Forwards all six arguments unchanged to BVirtualAction.
    super(actionName,
          actionDisplayName,
          actionReturn,
          actionParam,
          actionFlags,
          actionFacets);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BProxyAction.class);
  /**
   * Returns the type registered for this class, which is what distinguishes proxied actions from
   * other virtual actions.
   */
  public Type getType() { return TYPE; }
}

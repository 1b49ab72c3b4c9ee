// Stand-in for the host framework: a remote action mirrored as a dynamic action slot; invoking it
// runs through the IProxyActionParent of the component that holds it (itself or a child ext).
package com.tridium.nv.point;

import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualAction
  extends BAction
{
  public BVirtualAction() { this("", "", null, null, 0, BFacets.NULL); }

  public BVirtualAction(String name, String displayName, Type returnType, Type paramType, int flags, BFacets facets)
  {
    this.name = name;
    this.displayName = displayName;
    this.returnType = returnType;
    this.paramType = paramType;
    this.flags = flags;
    this.facets = facets;
  }

  public String getProxyActionName() { return name; }
  public String getProxyActionDisplayName() { return displayName; }
  public int getProxyActionFlags() { return flags; }
  public BFacets getProxyActionFacets() { return facets; }

  public Type getParameterType() { return paramType; }
  public Type getReturnType() { return returnType; }
  /** The parameter type's own default; a virtual component asks the remote one instead. */
  public BValue getParameterDefault() { return paramType == null ? null : (BValue)paramType.getInstance(); }
  public String getActionDisplayName(Context cx) { return displayName.isEmpty() ? null : displayName; }

  public BValue invoke(BComponent target, BValue arg, Context cx) throws Exception
  {
    if (target instanceof IProxyActionParent) return ((IProxyActionParent)target).invokeAction(this, arg);
    for (BComponent c : target.getChildComponents())
      if (c instanceof IProxyActionParent) return ((IProxyActionParent)c).invokeAction(this, arg);
    throw new IllegalStateException("No proxy for action " + name + " on " + target.toPathString());
  }

  private final String name, displayName;
  private final Type returnType, paramType;
  private final int flags;
  private final BFacets facets;

  public static final Type TYPE = Sys.loadType(BVirtualAction.class);
  public Type getType() { return TYPE; }
}

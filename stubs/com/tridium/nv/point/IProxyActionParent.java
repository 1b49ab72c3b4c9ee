// Stand-in for the host framework: what a mirrored action runs through (a proxy ext or a virtual).
package com.tridium.nv.point;

import javax.baja.sys.BValue;

public interface IProxyActionParent
{
  /** The ord of the remote component. */
  String getPointId();
  BValue invokeAction(BVirtualAction action, BValue arg) throws Exception;
}

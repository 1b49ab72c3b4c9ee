// Stand-in for the host framework: how a virtual gateway talks to the station it proxies.
package com.tridium.nv;

import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;

public interface INiagaraVirtualCommsAdapter
{
  BSlotInfo[] loadSlots(BOrd resource, String engageDesc) throws Exception;
  BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd resource, BOrd[] virtuals, String engageDesc) throws Exception;
  void write(BOrd resource, String name, BValue value, String engageDesc) throws Exception;
  BValue getActionDefault(IProxyActionParent ext, BVirtualAction action, String engageDesc) throws Exception;
  BVirtualAction[] loadActions(IProxyActionParent ext, String engageDesc) throws Exception;
  BValue invokeAction(IProxyActionParent ext, BVirtualAction action, BValue arg, String engageDesc) throws Exception;
}

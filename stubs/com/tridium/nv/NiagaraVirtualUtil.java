// Stand-in for the host framework: ords between a client's virtual paths and the server's slots.
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

public final class NiagaraVirtualUtil
{
  private NiagaraVirtualUtil() {}

  /** A name that, unescaped, holds a char with a meaning in ords or virtual paths. */
  public static boolean hasIllegalVirtualPathChars(String name)
  {
    return SlotPath.unescape(name).matches("(?s).*[/|:$].*");
  }

  /**
   * The ord of the named slot below base; with a null base, below the component's own ord (through
   * its gateway's "virtual:" path for a virtual). An empty name gives the base itself.
   */
  public static BOrd toSlotOrd(BOrd base, BComponent comp, String slotName)
  {
    String s;
    BVirtualGateway g = comp instanceof BVirtualComponent ? ((BVirtualComponent)comp).getVirtualGateway() : null;
    if (base != null && !base.isNull()) s = base.toString();
    else if (g != null) s = g.getSlotPathOrd() + "|virtual:" + comp.getSlotPath().getBody();
    else s = comp.getSlotPathOrd().toString();
    return BOrd.make(slotName.isEmpty() ? s : s + (s.endsWith("/") ? "" : "/") + slotName);
  }

  /** The server's ord of a client's virtual path below the root ord (null ord for none). */
  public static BOrd fromClientVirtualToServerOrd(BOrd rootOrd, BComponent root, VirtualPath path)
  {
    BOrd ord = rootOrd;
    for (String n : path.getNames()) ord = toSlotOrd(ord, root, n);
    return ord;
  }
}

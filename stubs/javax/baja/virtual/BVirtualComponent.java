// Stand-in for the host framework: a component of a gateway's virtual space; loading its slots
// asks the gateway.
package javax.baja.virtual;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualComponent
  extends BComponent
{
  /** The gateway whose virtual space holds this; null when not mounted there. */
  public BVirtualGateway getVirtualGateway()
  {
    BComponentSpace s = getComponentSpace();
    return s instanceof BVirtualGateway.Space ? ((BVirtualGateway.Space)s).gateway : null;
  }

  public BComplex loadSlots()
  {
    BVirtualGateway g = getVirtualGateway();
    if (g != null) g.loadVirtualSlots(this);
    return super.loadSlots();
  }

  public static final Type TYPE = Sys.loadType(BVirtualComponent.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: when a descriptor executes on its own; here only its mode is
// kept (no timer runs from it).
package javax.baja.control.trigger;

import javax.baja.sys.*;

public class BTimeTrigger
  extends BStruct
{
  public static final Property triggerMode = newProperty(0, "manual", null);

  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a mouse event (none happen here; commands pass null).
package javax.baja.ui.event;

import javax.baja.sys.*;

public class BMouseEvent
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);
  public Type getType() { return TYPE; }
}

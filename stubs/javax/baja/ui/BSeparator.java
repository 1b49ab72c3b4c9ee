// Stand-in for the host framework: a line between menu items.
package javax.baja.ui;

import javax.baja.sys.*;

public class BSeparator
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BSeparator.class);
  public Type getType() { return TYPE; }
}

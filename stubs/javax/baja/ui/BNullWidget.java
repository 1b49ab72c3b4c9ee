// Stand-in for the host framework: an empty widget.
package javax.baja.ui;

import javax.baja.sys.*;

public class BNullWidget
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BNullWidget.class);
  public Type getType() { return TYPE; }
}

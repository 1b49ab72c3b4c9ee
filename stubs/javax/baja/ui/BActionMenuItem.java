// Stand-in for the host framework: a menu item that runs a command.
package javax.baja.ui;

import javax.baja.sys.*;

public class BActionMenuItem
  extends BWidget
{
  public BActionMenuItem(Command c) { command = c; }
  public final Command command;
  public static final Type TYPE = Sys.loadType(BActionMenuItem.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a menu; it keeps its items in order.
package javax.baja.ui;

import javax.baja.sys.*;

public class BMenu
  extends BWidget
{
  public void add(String name, BWidget w) { items.add(w); }
  public void add(String name, Command c) { items.add(c); }
  public final java.util.List<Object> items = new java.util.ArrayList<>();
  public static final Type TYPE = Sys.loadType(BMenu.class);
  public Type getType() { return TYPE; }
}

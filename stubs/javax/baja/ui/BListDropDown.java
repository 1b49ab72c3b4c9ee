// Stand-in for the host framework: a drop-down list of texts with one selected.
package javax.baja.ui;

import javax.baja.sys.*;

public class BListDropDown
  extends BWidget
{
  public BListDropDown getList() { return this; }
  public void addItem(String s) { items.add(s); }
  public int getSelectedIndex() { return selected; }
  public void setSelectedIndex(int i) { selected = i; }
  public final java.util.List<String> items = new java.util.ArrayList<>();
  private int selected = -1;
  public static final Type TYPE = Sys.loadType(BListDropDown.class);
  public Type getType() { return TYPE; }
}

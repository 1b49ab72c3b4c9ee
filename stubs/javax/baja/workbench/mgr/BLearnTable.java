// Stand-in for the host framework: the table of discovered rows; the selection is set from code.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BLearnTable
  extends BWidget
{
  public Object[] getSelection() { return selection; }
  public void setSelection(Object[] rows) { selection = rows; }
  private volatile Object[] selection = new Object[0];
  public static final Type TYPE = Sys.loadType(BLearnTable.class);
  public Type getType() { return TYPE; }
}

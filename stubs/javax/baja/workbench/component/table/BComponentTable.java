// Stand-in for the host framework: a table of the child components of a component, one column per given column.
package javax.baja.workbench.component.table;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BComponentTable
  extends BWidget
{
  public BComponentTable(ComponentTableModel.Column[] columns) { this.columns = columns; }
  public void load(BComponent base, Context cx) { rows = base.getChildComponents(); }
  public BComponent[] getRows() { return rows; }
  public final ComponentTableModel.Column[] columns;
  private BComponent[] rows = new BComponent[0];
  public static final Type TYPE = Sys.loadType(BComponentTable.class);
  public Type getType() { return TYPE; }
}

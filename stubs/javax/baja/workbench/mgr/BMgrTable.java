// Stand-in for the host framework: the table of a manager's rows (read live from its model); the selection is set from code
// and updates the commands.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BMgrTable
  extends BWidget
{
  public BMgrTable() { this(null); }
  public BMgrTable(MgrModel model) { this.model = model; }

  /** Called when the rows may have changed. */
  public void reload() {}
  public MgrModel getComponentModel() { return model; }
  public BAbstractManager getManager() { return model.getManager(); }
  public BComponent getComponentAt(int row) { return model.getRows()[row]; }

  public BComponent[] getSelection() { return selection; }
  public void setSelection(BComponent[] rows) { selection = rows; model.getManager().getController().updateCommands(); }

  private final MgrModel model;
  private volatile BComponent[] selection = new BComponent[0];
  public static final Type TYPE = Sys.loadType(BMgrTable.class);
  public Type getType() { return TYPE; }
}

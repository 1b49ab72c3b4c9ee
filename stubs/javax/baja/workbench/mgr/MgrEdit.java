// Stand-in for the host framework: the edit dialog of a manager. invoke() asks (BDialog.ask: an
// answer from code); on OK it saves each editable cell into its row's target, adds the new targets
// through the model, and leaves existing ones where they are.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;

public class MgrEdit
{
  public MgrEdit(BAbstractManager manager, String label) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }
  public BComponent getAddContainer() { return (BComponent)manager.getCurrentValue(); }
  public MgrEditRow[] getRows() { return rows.toArray(new MgrEditRow[0]); }

  public void addRow(MgrEditRow row) { row.join(this); rows.add(row); }

  /** A row making a new component of the first type. */
  public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types)
  {
    MgrEditRow r = new MgrEditRow(manager.getModel().newInstance(types[0]), discovery, types);
    addRow(r);
    return r;
  }

  public CommandArtifact invoke(Context cx) throws Exception
  {
    if (BDialog.ask(this) == null) return null;
    MgrColumn[] cols = manager.getModel().getColumns();
    List<MgrEditRow> added = new ArrayList<>();
    for (MgrEditRow r : rows)
    {
      for (int i = 0; i < cols.length; ++i)
        if ((cols[i].getFlags() & MgrColumn.EDITABLE) != 0 && r.cells[i] != null) cols[i].save(r, r.cells[i], cx);
      if (r.getTarget().getParent() == null) added.add(r);
    }
    if (!added.isEmpty()) manager.getModel().addInstances(added.toArray(new MgrEditRow[0]), cx);
    manager.getModel().getTable().reload();
    return null;
  }

  private final BAbstractManager manager;
  private final List<MgrEditRow> rows = new ArrayList<>();
}

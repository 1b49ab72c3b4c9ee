// Stand-in for the host framework: one row of an edit: the component it makes or changes, the
// discovered object it comes from, its name and one cell per model column.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;

public class MgrEditRow
{
  public MgrEditRow(BComponent target, Object discovery, MgrTypeInfo[] types) { this.target = target; this.discovery = discovery; }

  public BComponent getTarget() { return target; }
  public Object getDiscovery() { return discovery; }
  public MgrEdit getEdit() { return edit; }
  public BAbstractManager getManager() { return edit.getManager(); }

  public String getName() { return name != null ? name : target.getName() != null ? target.getName() : target.getType().getTypeName(); }
  /** The name, also shown in the row's name cells. */
  public void setName(String n)
  {
    name = n;
    if (edit == null) return;
    MgrColumn[] cols = getManager().getModel().getColumns();
    for (int i = 0; i < cols.length; ++i) if (cols[i] instanceof MgrColumn.Name) cells[i] = cols[i].load(this);
  }
  public void setDefaultName(String n) { if (name == null) setName(n); }

  public BValue getCell(int col) { return cells[col]; }
  public BValue getCell(MgrColumn col) { return cells[index(col)]; }
  public void setCell(int col, BValue v) { cells[col] = v; }
  public void setCell(MgrColumn col, BValue v) { cells[index(col)] = v; }

  private int index(MgrColumn col)
  {
    MgrColumn[] cols = getManager().getModel().getColumns();
    for (int i = 0; i < cols.length; ++i) if (cols[i] == col) return i;
    throw new IllegalArgumentException("Not a model column: " + col.getDisplayName());
  }

  /** Joins the edit: every cell starts as its column loads it. */
  void join(MgrEdit e)
  {
    edit = e;
    MgrColumn[] cols = getManager().getModel().getColumns();
    cells = new BValue[cols.length];
    for (int i = 0; i < cols.length; ++i) cells[i] = cols[i].load(this);
  }

  private final BComponent target;
  private final Object discovery;
  private MgrEdit edit;
  private String name;
  BValue[] cells;
}

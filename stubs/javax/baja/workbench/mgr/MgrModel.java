// Stand-in for the host framework: a manager's rows (the children of the loaded component of the
// include types; every descendant while allDescendants is on) and columns; makes and adds new ones.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.*;
import javax.baja.ui.CommandArtifact;

public class MgrModel
{
  public MgrModel(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }
  protected MgrColumn[] makeColumns() { return new MgrColumn[0]; }
  public MgrColumn[] getColumns() { if (columns == null) columns = MgrColumn.own(makeColumns(), manager); return columns; }
  public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[0]; }

  public Type[] getIncludeTypes()
  {
    MgrTypeInfo[] t = getNewTypes();
    Type[] r = new Type[t.length];
    for (int i = 0; i < t.length; ++i) r[i] = t[i].getType();
    return r;
  }

  public int getSubscribeDepth() { return 0; }
  /** Columns of the mix-ins of that type that have a manager agent (none are registered here). */
  protected MgrColumn[] appendMixInColumns(MgrColumn[] cols, Type type) { return cols; }

  protected BMgrTable makeTable() { return new BMgrTable(this); }
  public BMgrTable getTable() { if (table == null) table = makeTable(); return table; }

  public void load(BComponent c) { target = c; getTable().reload(); }
  public BComponent getTarget() { return target; }

  public BComponent[] getRows()
  {
    List<BComponent> r = new ArrayList<>();
    if (target != null) rows(target, r, manager.getController().allDescendants.isSelected());
    return r.toArray(new BComponent[0]);
  }

  private void rows(BComponent c, List<BComponent> r, boolean deep)
  {
    for (BComponent k : c.getChildComponents())
    {
      for (Type t : getIncludeTypes()) if (k.getType().is(t)) { r.add(k); break; }
      if (deep) rows(k, r, true);
    }
  }

  public BComponent newInstance(MgrTypeInfo type) { return type.newInstance(); }

  /** Adds the new rows' targets under the edit's container, by the rows' names made unique. */
  public CommandArtifact addInstances(MgrEditRow[] rows, Context cx) throws Exception
  {
    for (MgrEditRow r : rows) r.getEdit().getAddContainer().add(r.getName() + "?", r.getTarget(), 0, cx);
    return null;
  }

  private final BAbstractManager manager;
  private MgrColumn[] columns;
  private BMgrTable table;
  private BComponent target;
}

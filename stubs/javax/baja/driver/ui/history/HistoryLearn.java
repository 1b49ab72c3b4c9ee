// Stand-in for the host framework: discovery of a history import manager: the histories of the
// target's station (getDiscovery), one row each, shown by id; a device row expands to its histories.
package javax.baja.driver.ui.history;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BIHistory;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.*;

public class HistoryLearn
  extends MgrLearn
{
  public HistoryLearn(BHistoryImportManager manager) { super(manager); }
  HistoryLearn(BHistoryExportManager manager) { super(manager); }

  public Object[] getDiscovery(BComponent target) { return new Object[0]; }
  public boolean isDepthExpandable(int depth) { return true; }
  public boolean hasChildren(Object row) { return row instanceof BHistoryDevice; }
  public Object[] getChildren(Object row) { return ((BHistoryDevice)row).listHistories(); }
  public MgrTypeInfo[] toTypes(Object row) { return getManager().getModel().getNewTypes(); }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] { new MgrColumn("Id", 0) { public Object get(Object row) { return row instanceof BIHistory ? ((BIHistory)row).getId() : row; } } };
  }
}

// Stand-in for the host framework: the rows of a history import or export manager: its
// descriptors, with a name and a history id column.
package javax.baja.driver.ui.history;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.workbench.mgr.*;

public class ArchiveModel
  extends MgrModel
{
  public ArchiveModel(BAbstractManager manager) { super(manager); }

  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(1), idCol }; }

  public MgrColumn idCol = new MgrColumn.Prop(BArchiveDescriptor.historyId, 1);
}

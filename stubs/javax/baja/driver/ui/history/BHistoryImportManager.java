// Stand-in for the host framework: the manager of a device's history imports.
package javax.baja.driver.ui.history;

import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BHistoryImportManager
  extends BAbstractManager
{
  protected ImportModel makeImportModel() { return new ImportModel(this); }
  protected MgrModel makeModel() { return makeImportModel(); }
  protected MgrLearn makeLearn() { return new HistoryLearn(this); }
  protected MgrController makeController() { return new ArchiveManagerController(this); }

  public static final Type TYPE = Sys.loadType(BHistoryImportManager.class);
}

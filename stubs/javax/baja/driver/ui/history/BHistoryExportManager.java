// Stand-in for the host framework: the manager of a device's history exports.
package javax.baja.driver.ui.history;

import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BHistoryExportManager
  extends BAbstractManager
{
  protected ExportModel makeExportModel() { return new ExportModel(this); }
  protected MgrModel makeModel() { return makeExportModel(); }
  protected MgrLearn makeLearn() { return new ExportLearn(this); }
  protected MgrController makeController() { return new ArchiveManagerController(this); }

  public static final Type TYPE = Sys.loadType(BHistoryExportManager.class);
}

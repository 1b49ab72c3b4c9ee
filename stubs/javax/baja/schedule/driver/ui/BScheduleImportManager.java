// Stand-in for the host framework: the manager of a device's imported schedules.
package javax.baja.schedule.driver.ui;

import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BScheduleImportManager
  extends BAbstractManager
{
  protected MgrModel makeModel() { return new ScheduleImportModel(this); }
  public static final Type TYPE = Sys.loadType(BScheduleImportManager.class);
}

// Stand-in for the host framework: the commands of a schedule export manager.
package javax.baja.schedule.driver.ui;

import javax.baja.workbench.mgr.MgrController;

public class ScheduleExportController
  extends MgrController
{
  public ScheduleExportController(BScheduleExportManager manager) { super(manager); }
}

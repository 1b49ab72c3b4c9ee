// Stand-in for the host framework: the commands of a schedule import manager.
package javax.baja.schedule.driver.ui;

import javax.baja.workbench.mgr.MgrController;

public class ScheduleImportController
  extends MgrController
{
  public ScheduleImportController(BScheduleImportManager manager) { super(manager); }
}

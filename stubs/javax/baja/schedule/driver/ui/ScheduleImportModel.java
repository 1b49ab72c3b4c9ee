// Stand-in for the host framework: the rows of a schedule import manager are schedules.
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.*;

public class ScheduleImportModel
  extends MgrModel
{
  public ScheduleImportModel(BScheduleImportManager manager) { super(manager); }

  public Type[] getIncludeTypes() { return new Type[] { BAbstractSchedule.TYPE }; }
  protected MgrColumn[] makeColumns() { return new MgrColumn[] { nameCol, idCol }; }

  public final MgrColumn nameCol = new MgrColumn.Name(1);
  public final MgrColumn idCol = new MgrColumn("Supervisor Id", 1)
  {
    public Object get(Object row) { return ((BAbstractSchedule)row).get("ext").asComplex().get("supervisorId"); }
  };
}

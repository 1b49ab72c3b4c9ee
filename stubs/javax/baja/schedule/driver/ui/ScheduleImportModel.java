// Stand-in for the host framework: the rows of a schedule import manager are schedules; a new one
// holds an import ext of the device ext ("ext").
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public class ScheduleImportModel
  extends MgrModel
{
  public ScheduleImportModel(BScheduleImportManager manager) { super(manager); }

  public Type[] getIncludeTypes() { return new Type[] { BAbstractSchedule.TYPE }; }
  protected MgrColumn[] makeColumns() { return new MgrColumn[] { nameCol, idCol }; }

  public BComponent newInstance(MgrTypeInfo type)
  {
    BComponent s = super.newInstance(type);
    s.add("ext", ((BScheduleDeviceExt)getTarget()).makeImportExt());
    return s;
  }

  public final MgrColumn nameCol = new MgrColumn.Name(1);
  public final MgrColumn idCol = new MgrColumn("Supervisor Id", 1)
  {
    public Object get(Object row) { return ext(row).get(BScheduleImportExt.supervisorId); }
    public void save(MgrEditRow row, BValue v, Context cx) { ext(row.getTarget()).setSupervisorId(v.toString()); }
  };

  private static BScheduleImportExt ext(Object s) { return BScheduleDeviceExt.getExt((BAbstractSchedule)s); }
}

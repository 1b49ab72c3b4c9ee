// Stand-in for the host framework: the manager of a device's schedule exports.
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BScheduleExportManager
  extends BAbstractManager
{
  protected MgrModel makeModel()
  {
    return new MgrModel(this)
    {
      public Type[] getIncludeTypes() { return new Type[] { BScheduleExport.TYPE }; }
      protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(), new MgrColumn.Prop(BScheduleExport.supervisorId, 1) }; }
    };
  }
  public static final Type TYPE = Sys.loadType(BScheduleExportManager.class);
}

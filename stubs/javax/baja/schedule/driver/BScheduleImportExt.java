// Stand-in for the host framework: the ext of a schedule (its subordinate, the parent) that takes
// the content of a device's schedule (the supervisor, named by supervisorId, its ord there).
package javax.baja.schedule.driver;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleImportExt
  extends BDescriptor
{
  public static final Property supervisorId = newProperty(0, "", null);
  public String getSupervisorId() { return getString(supervisorId); }
  public void setSupervisorId(String v) { setString(supervisorId, v); }

  public BAbstractSchedule getSubordinate() { return (BAbstractSchedule)getParent(); }

  /** The subordinate takes the supervisor's content (its frozen properties) and version. */
  public void importSupervisor(BAbstractSchedule sup)
  {
    BAbstractSchedule s = getSubordinate();
    for (Property p : s.getType().getPropertiesArray()) if (p != BAbstractSchedule.lastModified) s.set(p, sup.get(p).newCopy());
    s.set(BAbstractSchedule.lastModified, sup.getLastModified());
  }

  public static final Type TYPE = Sys.loadType(BScheduleImportExt.class);
}

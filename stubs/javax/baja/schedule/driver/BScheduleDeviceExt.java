// Stand-in for the host framework: a device's schedule ext: it holds (below it, through schedules)
// the import exts of schedules taken from the device, and serves the device's learn, import and
// export requests from this station's schedules.
package javax.baja.schedule.driver;

import javax.baja.collection.BITable;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleDeviceExt
  extends BDescriptorDeviceExt
{
  public abstract BScheduleExport makeExport(String supervisorId);
  public abstract BScheduleImportExt makeImportExt();

  /** The import ext below this ext whose supervisorId is that id; null when none. */
  public BScheduleImportExt getExt(String supervisorId)
  {
    for (BDescriptor d : getDescriptors())
      if (d instanceof BScheduleImportExt && ((BScheduleImportExt)d).getSupervisorId().equals(supervisorId)) return (BScheduleImportExt)d;
    return null;
  }

  /** The import ext of that schedule ("ext"); null when it has none. */
  public static BScheduleImportExt getExt(BAbstractSchedule s) { return s.get("ext") instanceof BScheduleImportExt ? (BScheduleImportExt)s.get("ext") : null; }

  /** Name, slot path ord and type of every schedule of this station. */
  public BITable processLearn() { return (BITable)BOrd.make("station:|slot:/|bql:select name,slotPathOrd,type from schedule:AbstractSchedule").get(this); }

  /** The schedule of that ord, unless the subordinate already has its version (then null); a null version has none. */
  public BAbstractSchedule processImport(String supervisorId, BAbsTime subordinateVersion)
  {
    BAbstractSchedule s = (BAbstractSchedule)BOrd.make(supervisorId).get(this);
    return !subordinateVersion.isNull() && s.getLastModified().equals(subordinateVersion) ? null : s;
  }

  /** The subordinate of that supervisor takes its content; answers the subordinate's new version. */
  public BAbsTime processExport(String supervisorId, BAbstractSchedule supervisor)
  {
    BScheduleImportExt ext = getExt(supervisorId);
    if (ext == null) throw new BajaRuntimeException("No schedule imports " + supervisorId);
    ext.importSupervisor(supervisor);
    return ext.getSubordinate().getLastModified();
  }

  public static final Type TYPE = Sys.loadType(BScheduleDeviceExt.class);
}

// Stand-in for the host framework: a descriptor under a device's schedule ext that sends a local
// schedule (the supervisor, named by supervisorId, its ord here) to the device.
package javax.baja.schedule.driver;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleExport
  extends BDescriptor
{
  public static final Property supervisorId = newProperty(0, "", null);
  public String getSupervisorId() { return getString(supervisorId); }
  public void setSupervisorId(String v) { setString(supervisorId, v); }

  /** The device's version of the schedule after the last export. */
  public static final Property subordinateVersion = newProperty(1, BAbsTime.NULL, null);
  public void setSubordinateVersion(BAbsTime v) { set(subordinateVersion, v); }

  public BAbstractSchedule getSupervisor() { return (BAbstractSchedule)BOrd.make(getSupervisorId()).get(this); }

  /** A copy of the supervisor, to send. */
  public BAbstractSchedule getExportableSchedule() { return (BAbstractSchedule)getSupervisor().newCopy(); }

  public static final Type TYPE = Sys.loadType(BScheduleExport.class);
}

// Stand-in for the host framework: a weekly schedule: the events of each day as text, e.g.
// "08:00-12:00,13:00-17:00".
package javax.baja.schedule;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWeeklySchedule
  extends BAbstractSchedule
{
  public static final Property sunday = newProperty(0, "", null);
  public static final Property monday = newProperty(0, "", null);
  public static final Property tuesday = newProperty(0, "", null);
  public static final Property wednesday = newProperty(0, "", null);
  public static final Property thursday = newProperty(0, "", null);
  public static final Property friday = newProperty(0, "", null);
  public static final Property saturday = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BWeeklySchedule.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: the device ext that takes a device's alarms; its actions run the
// subclass's doRouteAlarm / doAckAlarm.
package javax.baja.driver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmDeviceExt
  extends BDeviceExt
{
  public static final Action routeAlarm = newAction(4, new BAlarmRecord(), null);
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), BBoolean.TYPE, null);

  public void routeAlarm(BAlarmRecord r) { invoke(routeAlarm, r, null); }

  public static final Type TYPE = Sys.loadType(BAlarmDeviceExt.class);
}

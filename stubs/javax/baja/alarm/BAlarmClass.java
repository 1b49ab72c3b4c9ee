// Stand-in for the host framework: an alarm class. Routing a record stores it in the alarm database
// under this class and fires it on the "alarm" topic to the linked recipients; a posted route
// runs on the alarm service's routing queue.
package javax.baja.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

public class BAlarmClass
  extends BComponent
{
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);
  public static final Topic alarm = newTopic(0, null);

  /** Key of alarmData naming the escalation level, and its values. */
  public static final String ESCALATED = "escalated", LEVEL_1 = "level1", LEVEL_2 = "level2", LEVEL_3 = "level3";

  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action != routeAlarm) return super.post(action, arg, cx);
    AlarmClassRouteAlarmInvocation inv = AlarmClassRouteAlarmInvocation.make(this, action, (BAlarmRecord)arg, cx);
    ((Queue)((BAlarmService)Sys.getService(BAlarmService.TYPE)).fw(601)).enqueue(inv);
    return inv;
  }

  public void doRouteAlarm(BAlarmRecord r)
  {
    r.setAlarmClass(getName());
    ((BAlarmService)Sys.getService(BAlarmService.TYPE)).getAlarmDb().append(r);   // by uuid: new, or replaces the stored copy
    fire(alarm, r, null);
  }

  public static final Type TYPE = Sys.loadType(BAlarmClass.class);
  public Type getType() { return TYPE; }
}

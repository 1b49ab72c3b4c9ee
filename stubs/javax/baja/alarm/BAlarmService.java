// Stand-in for the host framework: the alarm service. It holds the alarm database, finds alarm
// classes by name (in it and its folders, else its default class), routes acks and updates to the
// alarm's source (its last source ord) and runs the routing queue (fw(601)) on its own thread.
// Serves the "alarm:" ord scheme (the database).
package javax.baja.alarm;

import com.tridium.alarm.BIUpdatableAlarmSource;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

public class BAlarmService
  extends BComponent
  implements BIService
{
  public static final Property coalesceAlarms = newProperty(0, true, null);
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);

  public boolean getCoalesceAlarms() { return getBoolean(coalesceAlarms); }
  public BAlarmDatabase getAlarmDb() { return db; }

  public BAlarmClass lookupAlarmClass(String name)
  {
    BAlarmClass c = find(this, name);
    return c == null ? (BAlarmClass)get(defaultAlarmClass) : c;
  }

  private static BAlarmClass find(BComponent parent, String name)
  {
    for (BComponent k : parent.getChildComponents())
    {
      if (k instanceof BAlarmClass && k.getName().equals(name)) return (BAlarmClass)k;
      BAlarmClass c = k instanceof BAlarmClassFolder ? find(k, name) : null;
      if (c != null) return c;
    }
    return null;
  }

  /** Acked at once, unless the source has an ackAlarm action that takes the ack on (answers true):
   *  the record then stays ackPending until the acked record is routed back here. */
  public void ackAlarm(BAlarmRecord r)
  {
    r.setAckState(BAckState.ackPending);
    BComponent s = source(r);
    Action a = s == null ? null : s.getAction("ackAlarm");
    if (a == null || !((BBoolean)s.invoke(a, r, null)).getBoolean()) r.setAckState(BAckState.acked);
    r.setLastUpdate(BAbsTime.now());
    doRouteAlarm(r);
  }

  public void doRouteToSource(BAlarmRecord r)
  {
    BComponent s = source(r);
    if (s instanceof BIUpdatableAlarmSource) ((BIUpdatableAlarmSource)s).updateAlarm(r);
  }

  /** Routes through the record's alarm class at once. */
  public void doRouteAlarm(BAlarmRecord r) { lookupAlarmClass(r.getAlarmClass()).doRouteAlarm(r); }

  private static BComponent source(BAlarmRecord r)
  {
    try
    {
      BObject o = r.getSource().get(r.getSource().size() - 1).get();
      return o instanceof BComponent ? (BComponent)o : null;
    }
    catch (Exception e) { return null; }
  }

  /** 601: the routing queue. */
  public Object fw(int x) { return x == 601 ? queue : null; }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() { worker.start("AlarmService:Routing"); }
  public void serviceStopped() { worker.stop(); }

  private final BAlarmDatabase db = new BAlarmDatabase();
  private final Queue queue = new Queue();
  private final Worker worker = new Worker(queue);

  public static final Type TYPE = Sys.loadType(BAlarmService.class);
  public Type getType() { return TYPE; }

  static { BOrd.registerScheme("alarm", (b, q) -> new OrdTarget(((BAlarmService)Sys.getService(TYPE)).getAlarmDb())); }
}

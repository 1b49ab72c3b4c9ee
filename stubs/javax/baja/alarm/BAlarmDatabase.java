// Stand-in for the host framework: the alarm records of the station in memory, by uuid. Records go
// in and come out as copies; the table "ackPendingAlarms" holds those whose ack is pending.
package javax.baja.alarm;

import java.util.LinkedHashMap;

import com.tridium.collection.BRowTable;

import javax.baja.collection.BICollection;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmDatabase
  extends BObject
  implements BICollection
{
  /** Null when there is no record of that uuid. */
  public synchronized BAlarmRecord getRecord(BUuid uuid)
  {
    BAlarmRecord r = recs.get(uuid);
    return r == null ? null : (BAlarmRecord)r.newCopy();
  }

  public synchronized void append(BAlarmRecord r) { recs.put(r.getUuid(), (BAlarmRecord)r.newCopy()); }
  public void update(BAlarmRecord r) { append(r); }

  public Cursor cursor() { return table(null).cursor(); }
  public BICollection getCollection(String name) { return name.equals("ackPendingAlarms") ? table(BAckState.ackPending) : null; }

  private synchronized BRowTable table(BAckState state)
  {
    BRowTable t = new BRowTable(new String[0]);
    for (BAlarmRecord r : recs.values()) if (state == null || r.getAckState() == state) t.add(r.newCopy(), null);
    return t;
  }

  private final LinkedHashMap<BUuid, BAlarmRecord> recs = new LinkedHashMap<>();

  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);
  public Type getType() { return TYPE; }
}

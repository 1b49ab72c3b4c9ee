// Stand-in for the host framework: one alarm; a new record has a fresh uuid and is stamped now.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Only eight properties are kept in this stub; the framework's record has more, such as priority,
 * ackTime and ackRequired.
 */
public class BAlarmRecord
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  /**
   * Plain text in this stub, whereas the framework's record holds a BSourceState enum here.
   */
  public static final Property sourceState = newProperty(0, "", null);
  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  public static final Property alarmClass = newProperty(0, "", null);
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);

  public BAlarmRecord()
  {
    BAbsTime now = BAbsTime.now();
    set(uuid, BUuid.make());
    set(timestamp, now);
    set(lastUpdate, now);
  }

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public String getSourceState() { return getString(sourceState); }
  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v); }
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v); }
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v); }
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v); }
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v); }

  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
  public Type getType() { return TYPE; }
}

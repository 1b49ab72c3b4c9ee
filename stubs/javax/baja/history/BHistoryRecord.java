// Stand-in for the host framework: one record of a history, at its timestamp.
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryRecord
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);
  public Type getType() { return TYPE; }
}

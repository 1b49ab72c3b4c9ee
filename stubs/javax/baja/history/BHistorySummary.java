// Stand-in for the host framework: what a station tells about one of its histories.
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistorySummary
  extends BStruct
{
  public static final Property lastTimestamp = newProperty(0, BAbsTime.NULL, null);

  public BAbsTime getLastTimestamp() { return (BAbsTime)get(lastTimestamp); }

  public static final Type TYPE = Sys.loadType(BHistorySummary.class);
  public Type getType() { return TYPE; }
}

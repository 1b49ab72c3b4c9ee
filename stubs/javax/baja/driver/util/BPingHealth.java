// Stand-in for the host framework: the outcome of a device's pings. Down until one succeeds.
package javax.baja.driver.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingHealth
  extends BStruct
{
  public static final Property down = newProperty(1, true, null);
  public static final Property lastOkTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastFailTime = newProperty(1, BAbsTime.NULL, null);
  public static final Property lastFailCause = newProperty(1, "", null);

  public boolean getDown() { return getBoolean(down); }
  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }
  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }
  public String getLastFailCause() { return getString(lastFailCause); }

  public String toString(Context cx)
  {
    return (getDown() ? "down" : "ok") + " [ok " + getLastOkTime() + ", fail " + getLastFailTime() + " " + getLastFailCause() + "]";
  }

  public static final Type TYPE = Sys.loadType(BPingHealth.class);
  public Type getType() { return TYPE; }
}

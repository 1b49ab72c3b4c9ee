// Stand-in for the host framework: the argument of an override action: for how long (0: until
// auto), and the longest the point allows.
package javax.baja.control.util;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOverride
  extends BStruct
{
  public static final Property duration = newProperty(0, BRelTime.DEFAULT, null);
  public static final Property maxOverrideDuration = newProperty(4, BRelTime.DEFAULT, null);

  public BRelTime getDuration() { return (BRelTime)get(duration); }
  public BRelTime getMaxOverrideDuration() { return (BRelTime)get(maxOverrideDuration); }
  public void setMaxOverrideDuration(BRelTime v) { set(maxOverrideDuration, v); }

  public static final Type TYPE = Sys.loadType(BOverride.class);
  public Type getType() { return TYPE; }
}

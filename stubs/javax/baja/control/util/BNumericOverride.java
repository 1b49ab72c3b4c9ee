// Stand-in for the host framework: an override to a number.
package javax.baja.control.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericOverride
  extends BOverride
{
  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }

  public static final Type TYPE = Sys.loadType(BNumericOverride.class);
  public Type getType() { return TYPE; }
}

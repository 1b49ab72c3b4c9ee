// Stand-in for the host framework: a boolean point.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanPoint
  extends BControlPoint
  implements BIBoolean
{
  public static final Property out = newProperty(3, new BStatusBoolean(), null);
  public boolean getBoolean() { return ((BStatusBoolean)getOutStatusValue()).getValue(); }

  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);
  public Type getType() { return TYPE; }
}

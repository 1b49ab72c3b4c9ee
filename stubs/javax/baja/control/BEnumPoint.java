// Stand-in for the host framework: an enum point.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumPoint
  extends BControlPoint
  implements BIEnum
{
  public static final Property out = newProperty(3, new BStatusEnum(), null);
  public BEnum getEnum() { return ((BStatusEnum)getOutStatusValue()).getValue(); }

  public static final Type TYPE = Sys.loadType(BEnumPoint.class);
  public Type getType() { return TYPE; }
}

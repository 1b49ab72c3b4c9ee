// Stand-in for the host framework: a value with its status; subclasses declare the "value" slot.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue
  extends BStruct
  implements BIStatusValue
{
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public BValue getValueValue() { return get("value"); }
  public BStatusValue getStatusValue() { return this; }
  public String toString(Context cx) { return getValueValue().toString(cx) + " " + getStatus(); }

  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}

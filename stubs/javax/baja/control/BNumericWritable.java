// Stand-in for the host framework: a numeric point an operator sets (fallback) or overrides for a
// while; its out is the override while there is one, else the fallback. With a proxy ext that
// writes, each new out is handed to the ext's write().
package javax.baja.control;

import javax.baja.control.util.BNumericOverride;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericWritable
  extends BNumericPoint
{
  public static final Property fallback = newProperty(0, new BStatusNumeric(), null);
  public static final Action set = newAction(256, BDouble.DEFAULT, null);
  public static final Action override = newAction(256, new BNumericOverride(), null);
  public static final Action auto = newAction(256, null);

  public boolean isWritablePoint() { return true; }

  public void doSet(BDouble v) { set(fallback, new BStatusNumeric(v.getDouble())); execute(); }
  public void doAuto() { overrideValue = null; execute(); }

  public void doOverride(BNumericOverride o)
  {
    if (ticket != null) ticket.cancel();
    overrideValue = o.getValue();
    if (o.getDuration().getMillis() > 0) ticket = Clock.schedule(this, o.getDuration(), auto, null);
    execute();
  }

  public void started() throws Exception { execute(); }

  private void execute()
  {
    Double o = overrideValue;
    BStatusNumeric v = new BStatusNumeric(o != null ? o : ((BStatusNumeric)get(fallback)).getValue());
    if (o != null) v.setStatus(BStatus.overridden);
    set(out, v);
    BProxyExt e = getProxyExt();
    if (e != null && e.getMode() != BReadWriteMode.readonly)
    {
      e.set(BProxyExt.writeValue, v.newCopy());
      e.write(null);
    }
  }

  private volatile Double overrideValue;
  private Clock.Ticket ticket;

  public static final Type TYPE = Sys.loadType(BNumericWritable.class);
  public Type getType() { return TYPE; }
}

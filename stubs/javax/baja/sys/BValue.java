// Stand-in for the host framework: a value that can live in a property slot.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  public abstract BValue newCopy(boolean exact);
  public BValue newCopy() { return newCopy(false); }

  public static final Type TYPE = Sys.loadType(BValue.class);
}

// Stand-in for the host framework: an ordinal with a tag from a range.
package javax.baja.sys;

public abstract class BEnum
  extends BSimple
  implements BIEnum
{
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();

  public BEnum getEnum() { return this; }
  public String toString(Context cx) { return getTag(); }

  public static final Type TYPE = Sys.loadType(BEnum.class);
}

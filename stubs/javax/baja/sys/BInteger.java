// Stand-in for the host framework: a int value.
package javax.baja.sys;

public final class BInteger
  extends BNumber
{
  public static BInteger make(int v) { return new BInteger(v); }
  public static BInteger make(String s) { return new BInteger(Integer.parseInt(s)); }
  private BInteger(int v) { this.v = v; }


  public double getNumeric() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return String.valueOf(v); }
  public int getInt() { return v; }
  public static final BInteger DEFAULT = new BInteger((int)0);
  public static final Type TYPE = Sys.loadType(BInteger.class);
  public Type getType() { return TYPE; }

  private final int v;
}

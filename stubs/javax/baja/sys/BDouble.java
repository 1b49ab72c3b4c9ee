// Stand-in for the host framework: a double value.
package javax.baja.sys;

public final class BDouble
  extends BNumber
{
  public static BDouble make(double v) { return new BDouble(v); }
  public static BDouble make(String s) { return new BDouble(Double.parseDouble(s)); }
  private BDouble(double v) { this.v = v; }

  public double getDouble() { return v; }
  public double getNumeric() { return v; }
  /**
   * Infinities and NaN come out as Java's "Infinity" and "NaN" in this stub, while the framework's
   * BDouble encodes them as +inf, -inf and nan.
   */
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return String.valueOf(v); }
  public static final BDouble DEFAULT = new BDouble((double)0);
  public static final Type TYPE = Sys.loadType(BDouble.class);
  public Type getType() { return TYPE; }

  private final double v;
}

// Stand-in for the host framework: a float value.
package javax.baja.sys;

public final class BFloat
  extends BNumber
{
  public static BFloat make(float v) { return new BFloat(v); }
  public static BFloat make(String s) { return new BFloat(Float.parseFloat(s)); }
  private BFloat(float v) { this.v = v; }

  public float getFloat() { return v; }
  public double getNumeric() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return String.valueOf(v); }
  public static final BFloat DEFAULT = new BFloat((float)0);
  public static final Type TYPE = Sys.loadType(BFloat.class);
  public Type getType() { return TYPE; }

  private final float v;
}

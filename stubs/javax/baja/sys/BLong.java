// Stand-in for the host framework: a long value.
package javax.baja.sys;

public final class BLong
  extends BNumber
{
  public static BLong make(long v) { return new BLong(v); }
  public static BLong make(String s) { return new BLong(Long.parseLong(s)); }
  private BLong(long v) { this.v = v; }

  public long getLong() { return v; }
  public double getNumeric() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return String.valueOf(v); }

  public static final BLong DEFAULT = new BLong((long)0);
  public static final Type TYPE = Sys.loadType(BLong.class);
  public Type getType() { return TYPE; }

  private final long v;
}

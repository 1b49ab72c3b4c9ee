// Stand-in for the host framework: a relative time in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
  implements BIComparable
{
  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60000L); }
  public static BRelTime makeHours(int h) { return make(h * 3600000L); }
  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public String encodeToString() { return String.valueOf(millis); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }
  public String toString(Context cx) { return toString(millis); }

  /** Readable duration such as "1h 2m 3.004s" or "5ms". */
  public static String toString(long millis)
  {
    if (millis < 0) return "-" + toString(-millis);
    if (millis < 1000) return millis + "ms";
    StringBuilder s = new StringBuilder();
    long h = millis / 3600000, m = millis / 60000 % 60, sec = millis / 1000 % 60, ms = millis % 1000;
    if (h > 0) s.append(h).append("h ");
    if (m > 0) s.append(m).append("m ");
    if (sec > 0 || ms > 0) s.append(sec).append(ms > 0 ? String.format(".%03d", ms) : "").append('s');
    return s.toString().trim();
  }

  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final Type TYPE = Sys.loadType(BRelTime.class);
  public Type getType() { return TYPE; }

  private final long millis;
}

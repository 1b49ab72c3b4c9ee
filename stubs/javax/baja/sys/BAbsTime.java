// Stand-in for the host framework: an absolute time in milliseconds, encoded as ISO 8601.
package javax.baja.sys;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public final class BAbsTime
  extends BSimple
  implements BIComparable
{
  public static BAbsTime make() { return now(); }
  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis(), TimeZone.getDefault()); }
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis, TimeZone.getDefault()); }

  /** Month 0 to 11, as getMonth() answers. */
  public static BAbsTime make(int year, int month, int day, int hour, int min, int sec, int millis, TimeZone tz)
  {
    ZonedDateTime z = ZonedDateTime.of(year, month + 1, day, hour, min, sec, millis * 1000000, tz.toZoneId());
    return new BAbsTime(z.toInstant().toEpochMilli(), tz);
  }

  private BAbsTime(long millis, TimeZone tz) { this.millis = millis; this.tz = tz; }

  private ZonedDateTime zoned() { return Instant.ofEpochMilli(millis).atZone(tz.toZoneId()); }

  public long getMillis() { return millis; }
  public int getYear() { return zoned().getYear(); }
  /**
   * Answers an int from 0 to 11 in this stub, unlike the framework, whose getMonth answers a
   * BMonth.
   */
  public int getMonth() { return zoned().getMonthValue() - 1; }
  public int getDay() { return zoned().getDayOfMonth(); }
  public int getHour() { return zoned().getHour(); }
  public int getMinute() { return zoned().getMinute(); }
  public int getSecond() { return zoned().getSecond(); }
  public TimeZone getTimeZone() { return tz; }

  public boolean isNull() { return millis == 0; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public BAbsTime add(BRelTime t) { return new BAbsTime(millis + t.getMillis(), tz); }
  public BAbsTime subtract(BRelTime t) { return new BAbsTime(millis - t.getMillis(), tz); }
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }

  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  public String encodeToString()
  {
    return isNull() ? "null" : OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), tz.toZoneId()).format(ISO);
  }

  public BObject decodeFromString(String s)
  {
    if (s.equals("null")) return NULL;
    OffsetDateTime t = OffsetDateTime.parse(s, ISO);
    return new BAbsTime(t.toInstant().toEpochMilli(), TimeZone.getTimeZone(ZoneId.from(t.getOffset())));
  }

  /**
   * Reads only the showMilliseconds facet in this stub; the framework also honours display facets
   * such as showDate, showTime, showSeconds and showTimeZone.
   */
  public String toString(Context cx)
  {
    if (isNull()) return "null";
    boolean ms = cx != null && cx.getFacets().getb("showMilliseconds", false);
    return zoned().format(DateTimeFormatter.ofPattern(ms ? "dd-MMM-yy h:mm:ss.SSS a z" : "dd-MMM-yy h:mm:ss a z"));
  }

  public String toTimeString(Context cx)
  {
    boolean ms = cx != null && cx.getFacets().getb("showMilliseconds", false);
    return zoned().format(DateTimeFormatter.ofPattern(ms ? "h:mm:ss.SSS a" : "h:mm:ss a"));
  }

  private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  public static final BAbsTime NULL = new BAbsTime(0, TimeZone.getTimeZone("UTC"));
  public static final BAbsTime DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BAbsTime.class);
  public Type getType() { return TYPE; }

  private final long millis;
  private final TimeZone tz;
}

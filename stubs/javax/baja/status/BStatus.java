// Stand-in for the host framework: the status bits of a value (ok when none is set).
package javax.baja.status;

import javax.baja.gx.BColor;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus
  extends BSimple
{
  /**
   * Only six status bits exist in this stub; the framework's status also has null and
   * unacked-alarm bits, which this stub neither names nor prints.
   */
  public static final int DISABLED = 1, FAULT = 2, DOWN = 4, ALARM = 8, STALE = 16, OVERRIDDEN = 32;
  private static final String[] names = { "disabled", "fault", "down", "alarm", "stale", "overridden" };

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }
  public static BStatus makeDisabled(BStatus s, boolean on) { return s.with(DISABLED, on); }
  public static BStatus makeFault(BStatus s, boolean on) { return s.with(FAULT, on); }
  public static BStatus makeDown(BStatus s, boolean on) { return s.with(DOWN, on); }
  private BStatus(int bits) { this.bits = bits; }
  private BStatus with(int bit, boolean on) { return make(on ? bits | bit : bits & ~bit); }

  public int getBits() { return bits; }
  public boolean isOk() { return bits == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }

  /** The colour that shows the most serious bit, or def when ok. */
  public Object getBackgroundColor(Object def)
  {
    if (isDisabled()) return BColor.make(0xd3d3d3);
    if (isFault()) return BColor.make(0xffa500);
    if (isDown()) return BColor.make(0xffff00);
    if ((bits & ALARM) != 0) return BColor.make(0xff0000);
    if (isStale()) return BColor.make(0xd2b48c);
    if ((bits & OVERRIDDEN) != 0) return BColor.make(0xda70d6);
    return def;
  }

  public String encodeToString() { return Integer.toHexString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim(), 16)); }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < names.length; ++i) if ((bits & (1 << i)) != 0) s.append(s.length() == 0 ? "" : ",").append(names[i]);
    return "{" + (bits == 0 ? "ok" : s) + "}";
  }

  private final int bits;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus overridden = new BStatus(OVERRIDDEN);
  public static final BStatus DEFAULT = ok;
  public static final Type TYPE = Sys.loadType(BStatus.class);
  public Type getType() { return TYPE; }
}

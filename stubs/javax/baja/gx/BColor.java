// Stand-in for the host framework: an RGB colour (only named and shown as html here).
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColor
  extends BSimple
{
  public static BColor make(int rgb) { return new BColor(rgb & 0xffffff); }
  public static BColor make(int r, int g, int b) { return make(r << 16 | g << 8 | b); }
  public BBrush toBrush() { return BBrush.make(toHtmlString()); }
  private BColor(int rgb) { this.rgb = rgb; }

  public String toHtmlString() { return String.format("#%06x", rgb); }
  public String encodeToString() { return toHtmlString(); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim().substring(1), 16)); }

  private final int rgb;

  public static final BColor black = make(0);
  public static final BColor lightGreen = make(0x90ee90);
  public static final BColor DEFAULT = make(0);
  public static final Type TYPE = Sys.loadType(BColor.class);
  public Type getType() { return TYPE; }
}

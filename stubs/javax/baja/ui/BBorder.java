// Stand-in for the host framework: a border, by its text (nothing is drawn here).
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.sys.*;

public final class BBorder
  extends BSimple
{
  /**
   * Keeps the text as given, unparsed; the real border parses it into sides.
   */
  public static BBorder make(String s) { return new BBorder(s); }
  public static BBorder make(double tw, int ts, BBrush tb, double rw, int rs, BBrush rb, double bw, int bs, BBrush bb, double lw, int ls, BBrush lb)
  {
    return make(tw + " " + ts + " " + tb + ", " + rw + " " + rs + " " + rb + ", " + bw + " " + bs + " " + bb + ", " + lw + " " + ls + " " + lb);
  }
  private BBorder(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String s;
  public static final BBorder solid = make("solid"), inset = make("inset"), DEFAULT = make("");
  public static final Type TYPE = Sys.loadType(BBorder.class);
  public Type getType() { return TYPE; }
}

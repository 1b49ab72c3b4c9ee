// Stand-in for the host framework: the four margins of a pane.
package javax.baja.gx;

import javax.baja.sys.*;

public final class BInsets
  extends BSimple
{
  public static BInsets make(double t, double r, double b, double l) { return new BInsets(t + "," + r + "," + b + "," + l); }
  private BInsets(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return new BInsets(s); }

  private final String s;
  public static final BInsets DEFAULT = make(0, 0, 0, 0);
  public static final Type TYPE = Sys.loadType(BInsets.class);
  public Type getType() { return TYPE; }
}

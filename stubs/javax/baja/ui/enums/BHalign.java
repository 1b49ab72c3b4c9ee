// Stand-in for the host framework: a horizontal alignment.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BHalign
  extends BSimple
{
  private BHalign(String s) { this.s = s; }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return new BHalign(s); }

  private final String s;
  /**
   * Only left and fill; real ones add center and right.
   */
  public static final BHalign left = new BHalign("left"), fill = new BHalign("fill"), DEFAULT = left;
  public static final Type TYPE = Sys.loadType(BHalign.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a vertical alignment.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BValign
  extends BSimple
{
  private BValign(String s) { this.s = s; }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return new BValign(s); }

  private final String s;
  /**
   * Only top; the real one adds center, bottom and fill.
   */
  public static final BValign top = new BValign("top"), DEFAULT = top;
  public static final Type TYPE = Sys.loadType(BValign.class);
  public Type getType() { return TYPE; }
}

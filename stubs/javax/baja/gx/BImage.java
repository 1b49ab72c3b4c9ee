// Stand-in for the host framework: an image named by its ords (nothing is drawn here).
package javax.baja.gx;

import javax.baja.sys.*;

public final class BImage
  extends BSimple
{
  public static BImage make(String ord) { return new BImage(ord); }
  public static BImage make(BIcon icon) { return new BImage(icon.encodeToString()); }
  private BImage(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String s;
  public static final BImage NULL = new BImage(""), DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BImage.class);
  public Type getType() { return TYPE; }
}

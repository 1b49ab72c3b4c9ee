// Stand-in for the host framework: a fill, by its text (nothing is painted here).
package javax.baja.gx;

import javax.baja.sys.*;

public final class BBrush
  extends BSimple
{
  public static BBrush make(String s) { return new BBrush(s); }
  private BBrush(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String s;
  public static final BBrush NULL = new BBrush(""), DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BBrush.class);
  public Type getType() { return TYPE; }
}

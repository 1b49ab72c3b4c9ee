// Stand-in for the host framework: an icon named by its image ords (nothing is drawn here).
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }
  public static BIcon make(String ord) { return new BIcon(ord); }
  /** The base icon with a badge over it. */
  public static BIcon make(BIcon base, BIcon badge) { return new BIcon(base.ords + "\n" + badge.ords); }
  private BIcon(String ords) { this.ords = ords; }

  public String encodeToString() { return ords; }
  public BObject decodeFromString(String s) { return new BIcon(s); }

  public static final BIcon DEFAULT = new BIcon("");
  public static final Type TYPE = Sys.loadType(BIcon.class);
  public Type getType() { return TYPE; }

  private final String ords;
}

// Stand-in for the host framework: a history's id "/device/name"; "^name" is shorthand for a
// history of the station that holds it.
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId
  extends BSimple
{
  public static BHistoryId make(String s) { return s.isEmpty() || s.equals("null") ? NULL : new BHistoryId(s); }
  private BHistoryId(String s) { this.s = s; }

  /** "^name" becomes "/device/name"; a full id stays. */
  public BHistoryId fromShorthand(String device) { return s.startsWith("^") ? make("/" + device + "/" + s.substring(1)) : this; }

  /** "/device/name" of that device becomes "^name"; other ids stay. */
  public BHistoryId toShorthand(String device) { return s.startsWith("/" + device + "/") ? make("^" + s.substring(device.length() + 2)) : this; }
  /** The device of "/device/name"; "" for a shorthand id. */
  public String getDeviceName() { return s.startsWith("/") ? s.substring(1, Math.max(1, s.indexOf('/', 1))) : ""; }
  public boolean isNull() { return s.isEmpty(); }
  public String encodeToString() { return isNull() ? "null" : s; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String s;

  public static final BHistoryId NULL = new BHistoryId("");
  public static final BHistoryId DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BHistoryId.class);
  public Type getType() { return TYPE; }
}

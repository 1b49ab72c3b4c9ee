// Stand-in for the host framework: an ordered list of distinct names, encoded as "a;b;c" with each
// name slot-path escaped.
package javax.baja.util;

import java.util.LinkedHashSet;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameList
  extends BSimple
{
  public static BNameList make(String name) { return make(new String[] { name }); }

  /** Null entries and repeats are left out. */
  public static BNameList make(String[] names)
  {
    LinkedHashSet<String> s = new LinkedHashSet<>();
    for (String n : names) if (n != null) s.add(n);
    return new BNameList(s.toArray(new String[0]));
  }

  /** The names of a, then those of b that a lacks. */
  public static BNameList union(BNameList a, BNameList b)
  {
    LinkedHashSet<String> s = new LinkedHashSet<>(java.util.Arrays.asList(a.names));
    for (String n : b.names) s.add(n);
    return make(s.toArray(new String[0]));
  }

  /** The names of a that b lacks. */
  public static BNameList difference(BNameList a, BNameList b)
  {
    LinkedHashSet<String> s = new LinkedHashSet<>(java.util.Arrays.asList(a.names));
    for (String n : b.names) s.remove(n);
    return make(s.toArray(new String[0]));
  }

  private BNameList(String[] names) { this.names = names; }

  public String[] getNames() { return names.clone(); }
  public boolean contains(String name) { for (String n : names) if (n.equals(name)) return true; return false; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (String n : names) { if (s.length() > 0) s.append(';'); s.append(SlotPath.escape(n)); }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    String[] p = s.isEmpty() ? new String[0] : s.split(";");
    for (int i = 0; i < p.length; ++i) p[i] = SlotPath.unescape(p[i]);
    return make(p);
  }

  private final String[] names;

  public static final BNameList DEFAULT = new BNameList(new String[0]);
  public static final Type TYPE = Sys.loadType(BNameList.class);
  public Type getType() { return TYPE; }
}

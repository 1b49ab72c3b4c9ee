// Stand-in for the host framework: text with %path% parts filled from an object.
package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat
  extends BSimple
{
  public static BFormat make(String pattern) { return pattern.isEmpty() ? DEFAULT : new BFormat(pattern); }
  private BFormat(String pattern) { this.pattern = pattern; }

  public String getFormat() { return pattern; }

  /**
   * Replaces each %a.b.c% by walking from base: "parent" goes up, "displayName" and "name" give
   * names, any other word reads that slot; %% is a plain '%'.
   */
  public String format(Object base, Context cx)
  {
    StringBuilder r = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int a = pattern.indexOf('%', i);
      int b = a < 0 ? -1 : pattern.indexOf('%', a + 1);
      if (a < 0 || b < 0) { r.append(pattern.substring(i)); break; }
      r.append(pattern, i, a);
      String path = pattern.substring(a + 1, b);
      r.append(path.isEmpty() ? "%" : eval(base, path, cx));
      i = b + 1;
    }
    return r.toString();
  }

  public String format(Object base) { return format(base, null); }

  private static String eval(Object o, String path, Context cx)
  {
    for (String n : path.split("\\."))
    {
      if (o == null) return "null";
      if (n.equals("parent")) o = o instanceof BComplex ? ((BComplex)o).getParent() : null;
      else if (n.equals("displayName")) return o instanceof BComplex ? ((BComplex)o).getDisplayName(cx) : String.valueOf(o);
      else if (n.equals("name")) return o instanceof BComplex ? ((BComplex)o).getName() : String.valueOf(o);
      else if (o instanceof BComplex)
      {
        BValue v = ((BComplex)o).get(n);
        if (v == null) return "%" + path + "%";
        o = v;
      }
      else return "%" + path + "%";
    }
    return o instanceof BObject ? ((BObject)o).toString(cx) : String.valueOf(o);
  }

  public String encodeToString() { return pattern; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return pattern; }

  private final String pattern;

  public static final BFormat DEFAULT = new BFormat("");
  public static final Type TYPE = Sys.loadType(BFormat.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: an immutable map of names to simple values; also a context.
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets
  extends BSimple
  implements Context
{
  public static final String MIN = "min";
  public static final String SHOW_SECONDS = "showSeconds";

  public static BFacets make(String n, BObject v) { return make(new String[] { n }, new BObject[] { v }); }
  public static BFacets make(String n, String v) { return make(n, BString.make(v)); }
  public static BFacets make(String n, boolean v) { return make(n, BBoolean.make(v)); }
  public static BFacets make(String n1, BObject v1, String n2, BObject v2) { return make(new String[] { n1, n2 }, new BObject[] { v1, v2 }); }
  public static BFacets make(String n1, BObject v1, String n2, BObject v2, String n3, BObject v3) { return make(new String[] { n1, n2, n3 }, new BObject[] { v1, v2, v3 }); }

  public static BFacets make(String[] names, BObject[] values)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < names.length; ++i) if (values[i] != null) m.put(names[i], values[i]);
    return m.isEmpty() ? NULL : new BFacets(m);
  }

  /** A copy of base with name set to value (removed when value is null). */
  public static BFacets make(BFacets base, String name, javax.baja.data.BIDataValue value)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>(base == null ? Map.of() : base.map);
    if (value == null) m.remove(name); else m.put(name, (BObject)value);
    return m.isEmpty() ? NULL : new BFacets(m);
  }

  /** Decodes the form written by encodeToString. */
  public static BFacets make(String encoded)
  {
    try { return (BFacets)NULL.decodeFromString(encoded); }
    catch (IOException e) { throw new BajaRuntimeException(e); }
  }

  private BFacets(LinkedHashMap<String, BObject> map) { this.map = map; }

  public BObject get(String name) { return map.get(name); }
  public String gets(String name, String def) { BObject v = map.get(name); return v == null ? def : v.toString(); }
  public boolean getb(String name, boolean def) { BObject v = map.get(name); return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def; }
  public boolean isNull() { return map.isEmpty(); }

  /** name=module:Type=value entries joined by '|'; '|', '=' and '%' are escaped. */
  public String encodeToString() throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (s.length() > 0) s.append('|');
      s.append(esc(e.getKey())).append('=').append(e.getValue().getType()).append('=')
       .append(esc(((BSimple)e.getValue()).encodeToString()));
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.isEmpty()) return NULL;
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    for (String part : s.split("\\|"))
    {
      String[] kv = part.split("=", 3);
      if (kv.length < 3) throw new IOException("Invalid facets: " + s);
      BSimple proto = (BSimple)Sys.getType(kv[1]).getInstance();
      m.put(unesc(kv[0]), proto.decodeFromString(unesc(kv[2])));
    }
    return new BFacets(m);
  }

  private static String esc(String s) { return s.replace("%", "%25").replace("|", "%7C").replace("=", "%3D"); }
  private static String unesc(String s) { return s.replace("%3D", "=").replace("%7C", "|").replace("%25", "%"); }

  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (s.length() > 0) s.append(',');
      s.append(e.getKey()).append('=').append(e.getValue().toString(cx));
    }
    return s.toString();
  }

  // Context
  public Context getBase() { return null; }
  public javax.baja.user.BUser getUser() { return null; }
  public BFacets getFacets() { return this; }
  public BObject getFacet(String name) { return get(name); }
  public String getLanguage() { return "en"; }

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFacets.class);
  public Type getType() { return TYPE; }

  private final LinkedHashMap<String, BObject> map;
}

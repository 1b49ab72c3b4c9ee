// Stand-in for the host framework: slot names mapped to display-name formats.
package javax.baja.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameMap
  extends BSimple
{
  /** From a map of names to BFormats or strings. */
  public static BNameMap make(Map map)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>();
    for (Object e : map.entrySet())
    {
      Map.Entry x = (Map.Entry)e;
      m.put(String.valueOf(x.getKey()), x.getValue() instanceof BFormat ? (BFormat)x.getValue() : BFormat.make(String.valueOf(x.getValue())));
    }
    return m.isEmpty() ? NULL : new BNameMap(m);
  }

  public static BNameMap make(BNameMap base, String name, BFormat value)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>(base.map);
    m.put(name, value);
    return new BNameMap(m);
  }

  public static BNameMap remove(BNameMap base, String name)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>(base.map);
    m.remove(name);
    return m.isEmpty() ? NULL : new BNameMap(m);
  }

  private BNameMap(LinkedHashMap<String, BFormat> map) { this.map = map; }

  public String[] list() { return map.keySet().toArray(new String[0]); }
  public BFormat get(String name) { return map.get(name); }

  /** {name=format;name=format} with both parts slot-path escaped. */
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder("{");
    for (Map.Entry<String, BFormat> e : map.entrySet())
    {
      if (s.length() > 1) s.append(';');
      s.append(SlotPath.escape(e.getKey())).append('=').append(SlotPath.escape(e.getValue().getFormat()));
    }
    return s.append('}').toString();
  }

  public BObject decodeFromString(String s)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>();
    String body = s.trim().replaceAll("^\\{|\\}$", "");
    if (!body.isEmpty())
      for (String p : body.split(";"))
      {
        int eq = p.indexOf('=');
        m.put(SlotPath.unescape(p.substring(0, eq)), BFormat.make(SlotPath.unescape(p.substring(eq + 1))));
      }
    return m.isEmpty() ? NULL : new BNameMap(m);
  }

  private final LinkedHashMap<String, BFormat> map;

  public static final BNameMap NULL = new BNameMap(new LinkedHashMap<>());
  public static final BNameMap DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BNameMap.class);
  public Type getType() { return TYPE; }
}

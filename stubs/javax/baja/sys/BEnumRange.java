// Stand-in for the host framework: the ordinals and tags of an enum.
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BEnumRange
  extends BSimple
{
  BEnumRange(LinkedHashMap<Integer, String> tags, Map<Integer, BFrozenEnum> frozen)
  {
    this.tags = tags;
    this.frozen = frozen;
  }

  public int[] getOrdinals() { return tags.keySet().stream().mapToInt(Integer::intValue).toArray(); }
  public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }
  public boolean isTag(String tag) { return tags.containsValue(tag); }

  public String getTag(int ordinal)
  {
    String t = tags.get(ordinal);
    return t == null ? String.valueOf(ordinal) : t;
  }

  public int tagToOrdinal(String tag)
  {
    for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
    throw new InvalidEnumException(tag);
  }

  /** The value of that ordinal; an unknown one is an error, or a dynamic enum when not strict. */
  public BEnum get(int ordinal, boolean strict)
  {
    // strict is never read in this stub: an ordinal with no frozen value and no usable tag throws
    // either way, unlike the framework, which gives a dynamic enum for it when strict is false.
    BEnum v = frozen.get(ordinal);
    if (v != null) return v;
    if (frozen.isEmpty() && tags.containsKey(ordinal)) return BDynamicEnum.make(ordinal, this);
    throw new InvalidEnumException(String.valueOf(ordinal));
  }

  public BEnum get(String tag) { return get(tagToOrdinal(tag), true); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder("{");
    for (Map.Entry<Integer, String> e : tags.entrySet())
    {
      if (s.length() > 1) s.append(',');
      s.append(e.getValue()).append('=').append(e.getKey());
    }
    return s.append('}').toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (!s.startsWith("{") || !s.endsWith("}")) throw new IOException("Invalid range: " + s);
    LinkedHashMap<Integer, String> m = new LinkedHashMap<>();
    String body = s.substring(1, s.length() - 1);
    if (!body.isEmpty())
      for (String p : body.split(","))
      {
        int eq = p.lastIndexOf('=');
        m.put(Integer.parseInt(p.substring(eq + 1)), p.substring(0, eq));
      }
    return new BEnumRange(m, Map.of());
  }

  private final LinkedHashMap<Integer, String> tags;
  private final Map<Integer, BFrozenEnum> frozen;

  public static final BEnumRange DEFAULT = new BEnumRange(new LinkedHashMap<>(), Map.of());
  public static final Type TYPE = Sys.loadType(BEnumRange.class);
  public Type getType() { return TYPE; }
}

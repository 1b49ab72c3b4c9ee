// Stand-in for the host framework: an enum whose values are the public static instances of its
// class, tagged with their field names.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class BFrozenEnum
  extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }
  public String getTag() { return getRange().getTag(ordinal); }

  /** Built on first use from the class's public static instances; an alias keeps the first tag. */
  public BEnumRange getRange()
  {
    BEnumRange r = ranges.get(getClass());
    if (r != null) return r;
    java.util.LinkedHashMap<Integer, String> tags = new java.util.LinkedHashMap<>();
    java.util.Map<Integer, BFrozenEnum> values = new java.util.HashMap<>();
    boolean complete = true;
    for (Field f : getClass().getDeclaredFields())
    {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || f.getType() != getClass()) continue;
      try
      {
        BFrozenEnum v = (BFrozenEnum)f.get(null);
        if (v == null) complete = false;
        if (v == null || values.containsKey(v.ordinal)) continue;
        values.put(v.ordinal, v);
        tags.put(v.ordinal, f.getName());
      }
      catch (IllegalAccessException e) { }
    }
    r = new BEnumRange(tags, values);
    if (complete) ranges.put(getClass(), r);
    return r;
  }

  public String encodeToString() { return getTag(); }
  public BObject decodeFromString(String s) { return getRange().get(s); }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }
  public int hashCode() { return ordinal; }

  private static final java.util.Map<Class, BEnumRange> ranges = new java.util.concurrent.ConcurrentHashMap<>();
  private final int ordinal;

  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);
}

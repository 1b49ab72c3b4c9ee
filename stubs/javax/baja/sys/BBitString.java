// Stand-in for the host framework: a set of tagged bits.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BBitString
  extends BSimple
{
  public abstract boolean getBit(int ordinal);
  public abstract boolean getBit(String tag);
  public abstract String getTag(int ordinal);
  public abstract int[] getOrdinals();
  public abstract boolean isOrdinal(int ordinal);
  public abstract boolean isTag(String tag);
  public abstract int tagToOrdinal(String tag);
  public abstract String getDisplayTag(int ordinal, Context cx);
  public abstract String getEmptyTag();
  public abstract BBitString getInstance(int[] bits);

  /** The ordinal to tag table a bit string class keeps. */
  public static class Support
  {
    public Support(BBitString owner) { this.owner = owner; }

    public void add(int ordinal, String tag) { tags.put(ordinal, tag); }
    public String getTag(int ordinal) { return tags.get(ordinal); }
    public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }
    public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }
    public boolean isTag(String tag) { return tags.containsValue(tag); }

    public int tagToOrdinal(String tag)
    {
      for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
      throw new InvalidEnumException(tag);
    }

    public int[] getOrdinals()
    {
      List<Integer> l = new ArrayList<>(tags.keySet());
      int[] r = new int[l.size()];
      for (int i = 0; i < r.length; ++i) r[i] = l.get(i);
      return r;
    }

    final BBitString owner;
    private final Map<Integer, String> tags = new LinkedHashMap<>();
  }

  public static final Type TYPE = Sys.loadType(BBitString.class);
}

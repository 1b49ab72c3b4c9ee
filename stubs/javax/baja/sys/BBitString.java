// Stand-in for the host framework: a set of tagged bits.
package javax.baja.sys;

import java.util.LinkedHashMap;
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

  /** The ordinal to tag table a bit string class keeps; a range over it answers the lookups. */
  public static class Support
  {
    public Support(BBitString owner) {}

    public void add(int ordinal, String tag) { tags.put(ordinal, tag); }
    public String getTag(int ordinal) { return tags.get(ordinal); }
    /**
     * The context is ignored and the plain tag comes back; the framework localizes display tags
     * through the lexicon.
     */
    public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }
    public boolean isOrdinal(int ordinal) { return range.isOrdinal(ordinal); }
    public boolean isTag(String tag) { return range.isTag(tag); }
    public int tagToOrdinal(String tag) { return range.tagToOrdinal(tag); }
    public int[] getOrdinals() { return range.getOrdinals(); }

    private final LinkedHashMap<Integer, String> tags = new LinkedHashMap<>();
    private final BEnumRange range = new BEnumRange(tags, Map.of());
  }

  public static final Type TYPE = Sys.loadType(BBitString.class);
}

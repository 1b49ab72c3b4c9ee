// Stand-in for the host framework: sorting of arrays, with a second array kept in step; objects
// with no natural order sort by their text.
package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;

public final class SortUtil
{
  private SortUtil() {}

  public static void sort(Object[] a) { Arrays.sort(a, NATURAL); }
  public static void sort(Object[] keys, Object[] values) { sort(keys, values, null); }

  /** Sorts keys (natural order without a comparator) and moves values the same way. */
  public static void sort(Object[] keys, Object[] values, Comparator c)
  {
    Integer[] idx = new Integer[keys.length];
    for (int i = 0; i < idx.length; ++i) idx[i] = i;
    Comparator cmp = c != null ? c : NATURAL;
    Object[] k = keys.clone(), v = values.clone();
    Arrays.sort(idx, (a, b) -> cmp.compare(k[a], k[b]));
    for (int i = 0; i < idx.length; ++i) { keys[i] = k[idx[i]]; values[i] = v[idx[i]]; }
  }

  static final Comparator NATURAL = (a, b) -> a instanceof Comparable ? ((Comparable)a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b));
}

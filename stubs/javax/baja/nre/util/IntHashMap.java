// Stand-in for the host framework: a map keyed by int.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class IntHashMap
{
  public Object put(int key, Object value) { return map.put(key, value); }
  public Object get(int key) { return map.get(key); }
  public Object remove(int key) { return map.remove(key); }
  public void clear() { map.clear(); }
  public int size() { return map.size(); }

  /** Over the values. */
  public Iterator iterator() { return new ArrayList<>(map.values()).iterator(); }

  /** Fills the given array (grown to the size when smaller) with the values. */
  public Object[] toArray(Object[] a) { return map.values().toArray(a); }

  private final LinkedHashMap<Integer, Object> map = new LinkedHashMap<>();
}

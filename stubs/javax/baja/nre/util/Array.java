// Stand-in for the host framework: a growable list that trims to an array of its element class.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Array
{
  public Array() { this(Object.class); }
  public Array(Class cls) { this.cls = cls; }
  public Array(Object[] items) { this(items.getClass().getComponentType()); list.addAll(Arrays.asList(items)); }
  public Array(Class cls, int capacity) { this(cls); }

  public Array add(Object o) { list.add(o); return this; }
  public Object get(int i) { return list.get(i); }
  public boolean contains(Object o) { return list.contains(o); }
  public boolean remove(Object o) { return list.remove(o); }
  public void clear() { list.clear(); }
  public int size() { return list.size(); }
  public boolean isEmpty() { return list.isEmpty(); }
  public Iterator iterator() { return list.iterator(); }
  public void push(Object o) { list.add(o); }
  public Object pop() { return list.remove(list.size() - 1); }

  /** A reversed copy; this one is left as it is. */
  public Array reverse()
  {
    Array r = new Array(cls);
    for (int i = list.size() - 1; i >= 0; --i) r.list.add(list.get(i));
    return r;
  }

  /** Sorts in place (Comparable items by their order, others by their text); answers this. */
  public Array sort()
  {
    list.sort(SortUtil.NATURAL);
    return this;
  }

  /** The items as an array whose runtime type is an array of the element class. */
  public Object[] trim() { return list.toArray((Object[])java.lang.reflect.Array.newInstance(cls, list.size())); }

  private final Class cls;
  private final ArrayList list = new ArrayList();
}

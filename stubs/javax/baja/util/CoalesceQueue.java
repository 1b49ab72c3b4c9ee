// Stand-in for the host framework: a queue where an item replaces the queued one of the same key
// by their coalesce(); other items are appended.
package javax.baja.util;

import java.util.ListIterator;

public class CoalesceQueue
  extends Queue
{
  public CoalesceQueue() {}
  public CoalesceQueue(int max) { super(max); }

  public synchronized void enqueue(Object o)
  {
    if (o instanceof ICoalesceable)
    {
      ICoalesceable c = (ICoalesceable)o;
      Object key = c.getCoalesceKey();
      if (key != null)
        for (ListIterator<Object> it = list.listIterator(); it.hasNext(); )
        {
          Object q = it.next();
          if (q instanceof ICoalesceable && key.equals(((ICoalesceable)q).getCoalesceKey()))
          {
            it.set(((ICoalesceable)q).coalesce(c));
            notifyAll();
            return;
          }
        }
    }
    super.enqueue(o);
  }
}

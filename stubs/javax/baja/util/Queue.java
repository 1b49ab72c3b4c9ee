// Stand-in for the host framework: a FIFO queue; dequeue() answers null at once when empty.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
{
  public Queue() { this(Integer.MAX_VALUE); }
  public Queue(int max) { this.max = max; }

  /** QueueFullException when the queue holds its maximum already. */
  public synchronized void enqueue(Object o)
  {
    if (list.size() >= max) throw new QueueFullException("Queue full: " + max);
    list.addLast(o);
    notifyAll();
  }

  public synchronized Object dequeue() { return list.isEmpty() ? null : list.removeFirst(); }

  /** Waits up to the timeout for an item; null when none came. */
  public synchronized Object dequeue(long timeoutMillis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (list.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return list.removeFirst();
  }

  public synchronized Object peek() { return list.isEmpty() ? null : list.getFirst(); }
  public synchronized int size() { return list.size(); }
  public synchronized void clear() { list.clear(); }
  public synchronized Object[] toArray() { return list.toArray(); }

  protected final LinkedList<Object> list = new LinkedList<>();
  private final int max;
}

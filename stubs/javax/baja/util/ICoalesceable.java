// Stand-in for the host framework: a queue item that merges with a queued item of the same key.
package javax.baja.util;

public interface ICoalesceable
{
  Object getCoalesceKey();
  ICoalesceable coalesce(ICoalesceable c);
}

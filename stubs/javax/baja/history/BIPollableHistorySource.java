// Stand-in for the host framework: a source of histories that may be polled on demand.
package javax.baja.history;

public interface BIPollableHistorySource
{
  boolean historyPollingEnabled();
  /** Adds change to the count of subscribers and answers the count. */
  int updateHistorySubscriptionCount(int change);
}

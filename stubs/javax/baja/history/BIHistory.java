// Stand-in for the host framework: one history: its configuration and its records in time order.
package javax.baja.history;

import javax.baja.collection.BICollection;
import javax.baja.sys.BAbsTime;

public interface BIHistory
{
  BHistoryConfig getConfig();
  default BHistoryId getId() { return getConfig().getId(); }
  /** NULL when there is no record. */
  BAbsTime getLastTimestamp();
  void append(BHistoryRecord r);
  /** The records from..to, both included; a null bound is open. */
  BICollection timeQuery(BAbsTime from, BAbsTime to);
}

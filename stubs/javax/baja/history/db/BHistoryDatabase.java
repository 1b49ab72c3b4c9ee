// Stand-in for the host framework: a database of histories by id.
package javax.baja.history.db;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.BObject;

public abstract class BHistoryDatabase
  extends BObject
{
  /** HistoryException when it exists already. */
  public abstract void createHistory(BHistoryConfig c);
  /** HistoryException when it does not exist. */
  public abstract void reconfigureHistory(BHistoryConfig c);
  public abstract boolean exists(BHistoryId id);
  /** Null when it does not exist. */
  public abstract BIHistory getHistory(BHistoryId id);
  /** HistoryException when it does not exist. */
  public abstract BIHistory resolveHistory(BHistoryId id);
}

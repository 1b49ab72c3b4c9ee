// Stand-in for the host framework: the history service and its database (in memory).
package javax.baja.history;

import com.tridium.history.db.BLocalHistoryDatabase;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryService
  extends BComponent
  implements BIService
{
  public BHistoryDatabase getDatabase() { return db; }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  private final BLocalHistoryDatabase db = new BLocalHistoryDatabase();

  public static final Type TYPE = Sys.loadType(BHistoryService.class);
  public Type getType() { return TYPE; }
}

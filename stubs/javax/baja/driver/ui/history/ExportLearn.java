// Stand-in for the host framework: discovery of a history export manager: this station's histories.
package javax.baja.driver.ui.history;

import com.tridium.history.db.BLocalHistoryDatabase;

import javax.baja.history.*;
import javax.baja.sys.*;

public class ExportLearn
  extends HistoryLearn
{
  public ExportLearn(BHistoryExportManager manager) { super(manager); }

  public Object[] getDiscovery(BComponent target)
  {
    return ((BLocalHistoryDatabase)((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase()).getHistories();
  }
}

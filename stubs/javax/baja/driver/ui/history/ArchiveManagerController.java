// Stand-in for the host framework: the commands of a history import or export manager; Discover
// shows the learn's getDiscovery of the loaded component.
package javax.baja.driver.ui.history;

import javax.baja.sys.*;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.*;

public class ArchiveManagerController
  extends MgrController
{
  public ArchiveManagerController(BAbstractManager manager) { super(manager); }

  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    HistoryLearn l = (HistoryLearn)getLearn();
    l.updateRoots(l.getDiscovery((BComponent)getManager().getCurrentValue()));
    return null;
  }
}

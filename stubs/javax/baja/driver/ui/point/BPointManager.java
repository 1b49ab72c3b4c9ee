// Stand-in for the host framework: the manager of a device's proxy points.
package javax.baja.driver.ui.point;

import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BPointManager
  extends BAbstractManager
{
  protected MgrModel makeModel() { return new PointModel(this); }
  protected MgrController makeController() { return new PointController(this); }
  protected MgrState makeState() { return new PointState(); }
  public boolean isLearnable() { return getLearn() != null; }

  public static final Type TYPE = Sys.loadType(BPointManager.class);
}

// Stand-in for the host framework: the manager of a network's or device folder's devices.
package javax.baja.driver.ui.device;

import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public abstract class BDeviceManager
  extends BAbstractManager
{
  protected MgrModel makeModel() { return new DeviceModel(this); }
  protected MgrController makeController() { return new DeviceController(this); }
  protected MgrState makeState() { return new DeviceState(); }

  public static final Type TYPE = Sys.loadType(BDeviceManager.class);
}

// Stand-in for the host framework: the rows of a device manager are its devices.
package javax.baja.driver.ui.device;

import javax.baja.driver.BDevice;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;

public class DeviceModel
  extends MgrModel
{
  public DeviceModel(BDeviceManager manager) { super(manager); }
  public Type[] getIncludeTypes() { return new Type[] { BDevice.TYPE }; }
}

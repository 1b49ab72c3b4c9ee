// Stand-in for the host framework: a column listing the names of a device's device exts.
package javax.baja.driver.ui.device;

import javax.baja.driver.*;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;

public class DeviceExtsColumn
  extends MgrColumn
{
  public DeviceExtsColumn(BDevice prototype) { super("Exts", 0); }

  public Object get(Object row)
  {
    StringBuilder s = new StringBuilder();
    for (BComponent c : ((BComponent)row).getChildComponents()) if (c instanceof BDeviceExt) s.append(s.length() == 0 ? "" : ", ").append(c.getName());
    return s.toString();
  }
}

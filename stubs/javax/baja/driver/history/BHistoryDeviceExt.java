// Stand-in for the host framework: the device ext holding a device's history imports and exports.
package javax.baja.driver.history;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryDeviceExt
  extends BDescriptorDeviceExt
{
  public abstract Type getImportDescriptorType();
  public abstract Type getExportDescriptorType();
  public boolean supportsGenericArchiveFolder() { return false; }

  public static final Type TYPE = Sys.loadType(BHistoryDeviceExt.class);
}

// Stand-in for the host framework: a network or a folder that holds devices.
package javax.baja.driver;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDeviceFolder
  extends BInterface
{
  BDeviceNetwork getNetwork();
  Type TYPE = Sys.loadType(BIDeviceFolder.class);
}

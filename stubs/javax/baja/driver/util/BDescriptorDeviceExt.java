// Stand-in for the host framework: a device ext that holds descriptors (in folders at any depth).
package javax.baja.driver.util;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDescriptorDeviceExt
  extends BDeviceExt
{
  public BDescriptor[] getDescriptors() { return BDevice.descendants(this, BDescriptor.class, BComponent.class); }

  public static final Type TYPE = Sys.loadType(BDescriptorDeviceExt.class);
}

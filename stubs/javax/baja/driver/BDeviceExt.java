// Stand-in for the host framework: an extension of a device; told when the device status changes.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceExt
  extends BComponent
{
  public BDevice getDevice() { return BDevice.ancestor(this, BDevice.class); }

  /** Called by the device, on every ext, when the device status changes (and once at start). */
  public void updateStatus() {}

  public static final Type TYPE = Sys.loadType(BDeviceExt.class);
}

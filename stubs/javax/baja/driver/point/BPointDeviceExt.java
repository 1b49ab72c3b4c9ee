// Stand-in for the host framework: the device ext that holds a device's proxy points; passes the
// device status on to their proxy exts.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt
  extends BDeviceExt
  implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt() { return this; }

  /** Every control point below, in point folders at any depth. */
  public BControlPoint[] getPoints() { return BDevice.descendants(this, BControlPoint.class, BPointFolder.class); }

  public void updateStatus()
  {
    for (BControlPoint p : getPoints()) if (p.getProxyExt() != null) p.getProxyExt().updateStatus();
  }

  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);
}

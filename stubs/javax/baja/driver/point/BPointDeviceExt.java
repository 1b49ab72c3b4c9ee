// Stand-in for the host framework: the device ext that holds a device's proxy points; passes the
// device status on to their proxy exts.
package javax.baja.driver.point;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt
  extends BDeviceExt
  implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt() { return this; }

  /** Every control point below, in point folders at any depth. */
  public BControlPoint[] getPoints()
  {
    List<BControlPoint> r = new ArrayList<>();
    collect(this, r);
    return r.toArray(new BControlPoint[0]);
  }

  private static void collect(BComponent c, List<BControlPoint> r)
  {
    for (BComponent k : c.getChildComponents())
      if (k instanceof BControlPoint) r.add((BControlPoint)k);
      else if (k instanceof BPointFolder) collect(k, r);
  }

  public void updateStatus()
  {
    for (BControlPoint p : getPoints()) if (p.getProxyExt() != null) p.getProxyExt().updateStatus();
  }

  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);
}

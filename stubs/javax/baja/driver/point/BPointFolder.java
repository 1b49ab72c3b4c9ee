// Stand-in for the host framework: a folder of proxy points (and folders) under a point device ext.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPointFolder
  extends BComponent
  implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt() { return BProxyExt.deviceExtOf(this); }

  public static final Type TYPE = Sys.loadType(BPointFolder.class);
  public Type getType() { return TYPE; }
}

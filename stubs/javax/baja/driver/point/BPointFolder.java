// Stand-in for the host framework: a folder of proxy points (and folders) under a point device ext.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPointFolder
  extends BComponent
  implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt() { return BDevice.ancestor(this, BPointDeviceExt.class); }

  public static final Type TYPE = Sys.loadType(BPointFolder.class);
  public Type getType() { return TYPE; }
}

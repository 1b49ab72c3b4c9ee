// Stand-in for the host framework: a folder of devices (and folders) under a network.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceFolder
  extends BComponent
  implements BIDeviceFolder
{
  public BDeviceNetwork getNetwork() { return BDevice.ancestor(this, BDeviceNetwork.class); }

  public static final Type TYPE = Sys.loadType(BDeviceFolder.class);
  public Type getType() { return TYPE; }
}

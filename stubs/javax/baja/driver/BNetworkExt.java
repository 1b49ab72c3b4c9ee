// Stand-in for the host framework: an extension of a device network.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkExt
  extends BComponent
{
  public BDeviceNetwork getNetwork() { return BDevice.ancestor(this, BDeviceNetwork.class); }

  public static final Type TYPE = Sys.loadType(BNetworkExt.class);
}

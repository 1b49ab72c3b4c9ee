// Stand-in for the host framework: a point device ext or a folder of points under one.
package javax.baja.driver.point;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPointFolder
  extends BInterface
{
  BPointDeviceExt getDeviceExt();
  Type TYPE = Sys.loadType(BIPointFolder.class);
}

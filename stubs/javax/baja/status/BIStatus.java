// Stand-in for the host framework: anything that has a status.
package javax.baja.status;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIStatus
  extends BInterface
{
  BStatus getStatus();
  Type TYPE = Sys.loadType(BIStatus.class);
}

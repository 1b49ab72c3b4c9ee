// Stand-in for the host framework: anything that reads as a value with a status.
package javax.baja.status;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIStatusValue
  extends BIStatus
{
  BStatusValue getStatusValue();
  Type TYPE = Sys.loadType(BIStatusValue.class);
}

// Stand-in for the host framework: the service that submitted jobs live under.
package javax.baja.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJobService
  extends BComponent
  implements BIService
{
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  public static final Type TYPE = Sys.loadType(BJobService.class);
  public Type getType() { return TYPE; }
}

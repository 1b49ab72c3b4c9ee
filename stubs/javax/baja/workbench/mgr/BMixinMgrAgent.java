// Stand-in for the host framework: a manager agent for mix-ins (none are registered here).
package javax.baja.workbench.mgr;

import javax.baja.sys.*;

public abstract class BMixinMgrAgent
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BMixinMgrAgent.class);
  public Type getType() { return TYPE; }
}

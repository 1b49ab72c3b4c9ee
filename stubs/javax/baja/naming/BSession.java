// Stand-in for the host framework: a session to a station, a base that ords can be resolved from.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSession
  extends BObject
  implements BISession
{
  public static final Type TYPE = Sys.loadType(BSession.class);
}

// Stand-in for the host framework: a session to a station, a base that ords can be resolved from:
// an ord resolved against a session is resolved on the station at its other end.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSession
  extends BObject
  implements BISession
{
  /** What the ord (without its session part) resolves to on the session's station. */
  public abstract OrdTarget resolve(BOrd ord);

  public static final Type TYPE = Sys.loadType(BSession.class);
}

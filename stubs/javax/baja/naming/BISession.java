// Stand-in for the host framework: a session to a station (local or remote).
package javax.baja.naming;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISession
  extends BInterface
{
  BOrd getOrdInSession();
  Type TYPE = Sys.loadType(BISession.class);
}

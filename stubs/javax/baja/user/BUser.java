// Stand-in for the host framework: a user of the station.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BUser.class);
  public Type getType() { return TYPE; }
}

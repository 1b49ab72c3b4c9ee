// Stand-in for the host framework: this machine.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocalHost
  extends BIpHost
{
  private BLocalHost() { super("localhost"); }

  public String getHostAddress()
  {
    try { return java.net.InetAddress.getLocalHost().getHostAddress(); }
    catch (Exception e) { return "localhost"; }
  }

  public static final BLocalHost INSTANCE = new BLocalHost();
  public static final Type TYPE = Sys.loadType(BLocalHost.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a machine reached by IP name or address.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpHost
  extends BHost
{
  public BIpHost() { this("localhost"); }
  public BIpHost(String hostname) { this.hostname = hostname; }

  public String getHostname() { return hostname; }

  private final String hostname;

  public static final Type TYPE = Sys.loadType(BIpHost.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a machine, by name.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHost
  extends BComponent
{
  public abstract String getHostname();

  public String getHostAddress()
  {
    try { return java.net.InetAddress.getByName(getHostname()).getHostAddress(); }
    catch (Exception e) { return getHostname(); }
  }

  /** The host of that name: the local one for this machine's names. */
  public static BHost getHost(String name)
  {
    if (name == null || name.isEmpty()) return BLocalHost.INSTANCE;
    return new BIpHost(name);
  }

  public BOrd getOrdInSession() { return BOrd.make("ip:" + getHostname()); }
  public BOrd getAbsoluteOrd() { return getOrdInSession(); }
  public BOrd getNavOrd() { return getOrdInSession(); }
  public String toString(javax.baja.sys.Context cx) { return getHostname(); }
  public boolean equals(Object o) { return o instanceof BHost && ((BHost)o).getHostname().equals(getHostname()); }
  public int hashCode() { return getHostname().hashCode(); }

  public static final Type TYPE = Sys.loadType(BHost.class);
}

// Stand-in for the host framework: a typed marker interface.
package javax.baja.sys;

public interface BIMixIn
  extends BInterface
{
  Type TYPE = Sys.loadType(BIMixIn.class);
}

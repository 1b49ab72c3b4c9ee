// Stand-in for the host framework: a typed marker interface.
package javax.baja.sys;

public interface BIComparable
  extends BInterface
{
  Type TYPE = Sys.loadType(BIComparable.class);
}

// Stand-in for the host framework: anything that reads as a number.
package javax.baja.sys;

public interface BINumeric
  extends BInterface
{
  double getNumeric();
  Type TYPE = Sys.loadType(BINumeric.class);
}

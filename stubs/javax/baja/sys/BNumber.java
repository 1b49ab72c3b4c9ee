// Stand-in for the host framework: a numeric simple.
package javax.baja.sys;

public abstract class BNumber
  extends BSimple
  implements BINumeric
{
  public static final Type TYPE = Sys.loadType(BNumber.class);
}

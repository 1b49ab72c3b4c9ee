// Stand-in for the host framework: resolving the null ord.
package javax.baja.naming;

public class NullOrdException
  extends UnresolvedException
{
  public NullOrdException() { super("null ord"); }
  public NullOrdException(String msg) { super(msg); }
}

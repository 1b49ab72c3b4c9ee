// Stand-in for the host framework: no type of that spec.
package javax.baja.sys;

public class UnknownTypeException
  extends BajaRuntimeException
{
  public UnknownTypeException() {}
  public UnknownTypeException(String msg) { super(msg); }
  public UnknownTypeException(Throwable cause) { super(cause); }
  public UnknownTypeException(String msg, Throwable cause) { super(msg, cause); }
}

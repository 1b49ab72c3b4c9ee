// Stand-in for the host framework: no enum value of that ordinal or tag.
package javax.baja.sys;

public class InvalidEnumException
  extends BajaRuntimeException
{
  public InvalidEnumException() {}
  public InvalidEnumException(String msg) { super(msg); }
  public InvalidEnumException(Throwable cause) { super(cause); }
  public InvalidEnumException(String msg, Throwable cause) { super(msg, cause); }
}

// Stand-in for the host framework: thrown when something is used before it runs.
package javax.baja.sys;

public class NotRunningException
  extends BajaRuntimeException
{
  public NotRunningException() {}
  public NotRunningException(String msg) { super(msg); }
  public NotRunningException(Throwable cause) { super(cause); }
  public NotRunningException(String msg, Throwable cause) { super(msg, cause); }
}

// Stand-in for the host framework: no running service of that type.
package javax.baja.sys;

public class ServiceNotFoundException
  extends BajaRuntimeException
{
  public ServiceNotFoundException() {}
  public ServiceNotFoundException(String msg) { super(msg); }
  public ServiceNotFoundException(Throwable cause) { super(cause); }
  public ServiceNotFoundException(String msg, Throwable cause) { super(msg, cause); }
}

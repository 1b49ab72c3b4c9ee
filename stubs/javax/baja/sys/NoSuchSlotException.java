// Stand-in for the host framework: no slot of that name.
package javax.baja.sys;

public class NoSuchSlotException
  extends BajaRuntimeException
{
  public NoSuchSlotException() {}
  public NoSuchSlotException(String msg) { super(msg); }
  public NoSuchSlotException(Throwable cause) { super(cause); }
  public NoSuchSlotException(String msg, Throwable cause) { super(msg, cause); }
}

// Stand-in for the host framework: a slot of that name exists already.
package javax.baja.sys;

public class DuplicateSlotException
  extends BajaRuntimeException
{
  public DuplicateSlotException() {}
  public DuplicateSlotException(String msg) { super(msg); }
  public DuplicateSlotException(Throwable cause) { super(cause); }
  public DuplicateSlotException(String msg, Throwable cause) { super(msg, cause); }
}

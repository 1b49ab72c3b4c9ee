// Stand-in for the host framework: thrown when a connection is needed and there is none.
package javax.baja.net;

public class NotConnectedException
  extends javax.baja.sys.BajaRuntimeException
{
  public NotConnectedException() { super("Not connected"); }
}

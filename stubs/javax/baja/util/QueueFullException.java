// Stand-in for the host framework: an item offered to a full queue.
package javax.baja.util;

public class QueueFullException
  extends javax.baja.sys.BajaRuntimeException
{
  public QueueFullException(String msg) { super(msg); }
}

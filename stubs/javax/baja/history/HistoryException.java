// Stand-in for the host framework: a history operation failed.
package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

public class HistoryException
  extends BajaRuntimeException
{
  public HistoryException(String msg) { super(msg); }
}

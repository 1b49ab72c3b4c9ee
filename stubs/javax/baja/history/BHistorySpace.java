// Stand-in for the host framework: the histories of a station by device (no "history:" scheme is
// served here, so none is made).
package javax.baja.history;

import javax.baja.sys.BObject;

public abstract class BHistorySpace
  extends BObject
{
  public abstract BHistoryDevice[] listDevices();
}

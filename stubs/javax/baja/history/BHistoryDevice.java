// Stand-in for the host framework: the histories of one device in a history space.
package javax.baja.history;

import javax.baja.sys.BObject;

public abstract class BHistoryDevice
  extends BObject
{
  public abstract String getDeviceName();
}

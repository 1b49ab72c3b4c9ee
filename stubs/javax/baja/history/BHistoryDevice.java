// Stand-in for the host framework: the histories of one device in a history space.
package javax.baja.history;

import javax.baja.sys.BObject;

public class BHistoryDevice
  extends BObject
{
  BHistoryDevice(String name, BIHistory[] histories) { this.name = name; this.histories = histories; }

  public String getDeviceName() { return name; }
  public BIHistory[] listHistories() { return histories; }

  private final String name;
  private final BIHistory[] histories;
}

// Stand-in for the host framework: the histories of a station ("history:"), by device.
package javax.baja.history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BObject;

public class BHistorySpace
  extends BObject
{
  public BHistorySpace(BIHistory[] histories) { this.histories = histories; }

  /** One device per device name of the histories' ids, in the order first met. */
  public BHistoryDevice[] listDevices()
  {
    Map<String, List<BIHistory>> m = new LinkedHashMap<>();
    for (BIHistory h : histories) m.computeIfAbsent(h.getId().getDeviceName(), k -> new ArrayList<>()).add(h);
    List<BHistoryDevice> r = new ArrayList<>();
    m.forEach((n, h) -> r.add(new BHistoryDevice(n, h.toArray(new BIHistory[0]))));
    return r.toArray(new BHistoryDevice[0]);
  }

  private final BIHistory[] histories;
}

// Stand-in for the host framework: the network's history policies. It has no rules here, so the
// config made for an incoming history is a copy of it.
package javax.baja.driver.history;

import javax.baja.driver.BNetworkExt;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryNetworkExt
  extends BNetworkExt
{
  public BHistoryConfig makeConfig(BHistoryConfig c) { return (BHistoryConfig)c.newCopy(); }

  public static final Type TYPE = Sys.loadType(BHistoryNetworkExt.class);
  public Type getType() { return TYPE; }
}

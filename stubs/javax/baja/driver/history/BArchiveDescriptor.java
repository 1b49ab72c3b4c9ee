// Stand-in for the host framework: a descriptor that imports or exports one history.
package javax.baja.driver.history;

import javax.baja.driver.util.BDescriptor;
import javax.baja.history.BHistoryId;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BArchiveDescriptor
  extends BDescriptor
{
  public static final Property historyId = newProperty(0, BHistoryId.NULL, null);

  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v); }

  public static final Type TYPE = Sys.loadType(BArchiveDescriptor.class);
}

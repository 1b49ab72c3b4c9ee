// Stand-in for the host framework: a descriptor that exports a local history to the device.
package javax.baja.driver.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryExport
  extends BArchiveDescriptor
{
  public static final Type TYPE = Sys.loadType(BHistoryExport.class);
}

// Stand-in for the host framework: a file with a checksum and a settable modification time.
package javax.baja.file;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractFile
  extends BObject
  implements BIFile
{
  /** The CRC-32 of the content; -1 when it cannot be read. */
  public abstract long getCrc();

  /** False when the time cannot be set. */
  public abstract boolean setLastModified(BAbsTime time);

  public static final Type TYPE = Sys.loadType(BAbstractFile.class);
}

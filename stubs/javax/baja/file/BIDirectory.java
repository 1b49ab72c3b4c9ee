// Stand-in for the host framework: a directory of a file space.
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDirectory
  extends BIFile
{
  BIFile[] listFiles();

  Type TYPE = Sys.loadType(BIDirectory.class);
}

// Stand-in for the host framework: a directory of a file space.
package javax.baja.file;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDirectory
  extends BIFile
{
  BIFile[] listFiles() throws IOException;

  Type TYPE = Sys.loadType(BIDirectory.class);
}

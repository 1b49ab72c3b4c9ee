// Stand-in for the host framework: a tree of files reached by file path.
package javax.baja.file;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFileSpace
  extends BObject
{
  /** The file at that path, or null. */
  public abstract BIFile findFile(FilePath path) throws Exception;
  public abstract BIFile makeDir(FilePath path) throws Exception;
  public abstract BIFile makeFile(FilePath path) throws Exception;
  public abstract void delete(FilePath path) throws Exception;

  public static final Type TYPE = Sys.loadType(BFileSpace.class);
}

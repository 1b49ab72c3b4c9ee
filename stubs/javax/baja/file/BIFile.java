// Stand-in for the host framework: a file or directory of a file space.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFile
  extends BInterface
{
  String getFileName();
  FilePath getFilePath();
  boolean isDirectory();
  long getSize();
  BAbsTime getLastModified();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  default String getNavName() { return getFileName(); }
  default BIcon getNavIcon() { return BIcon.std(isDirectory() ? "folder.png" : "file.png"); }

  Type TYPE = Sys.loadType(BIFile.class);
}

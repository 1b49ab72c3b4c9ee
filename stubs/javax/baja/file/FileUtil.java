// Stand-in for the host framework: file helpers.
package javax.baja.file;

import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
  /** Copies the content of one file into another. */
  public static void pipe(BIFile from, BIFile to) throws Exception
  {
    try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) { in.transferTo(out); }
  }
}

// Stand-in for the host framework: the station's local files, rooted at the station home: the
// folder of the system property "station.home", else the working directory (read at each call).
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFileSystem
  extends BFileSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();
  private BFileSystem() {}

  public File getHome() { return new File(System.getProperty("station.home", ".")).getAbsoluteFile(); }

  /** "^a/b" (or "a/b") is home relative. */
  public File toFile(FilePath p) { return new File(getHome(), p.getBody().replaceFirst("^\\^?/*", "")); }

  public BIFile findFile(FilePath p) { return toFile(p).exists() ? new LocalFile(p) : null; }

  /** Makes the folder and those above it; an existing folder is fine. */
  public BIFile makeDir(FilePath p) throws IOException
  {
    if (!toFile(p).mkdirs() && !toFile(p).isDirectory()) throw new IOException("Cannot make folder " + p);
    return new LocalFile(p);
  }

  public BIFile makeFile(FilePath p) throws IOException
  {
    File f = toFile(p);
    f.getParentFile().mkdirs();
    f.createNewFile();
    return new LocalFile(p);
  }

  /** A missing file is fine. */
  public void delete(FilePath p) { toFile(p).delete(); }

  /** A local file or folder. */
  public class LocalFile
    extends BAbstractFile
    implements BIDirectory
  {
    LocalFile(FilePath path) { this.path = path; }

    private File f() { return toFile(path); }
    public String getFileName() { return f().getName(); }
    public FilePath getFilePath() { return path; }
    public boolean isDirectory() { return f().isDirectory(); }
    public long getSize() { return f().length(); }
    public BAbsTime getLastModified() { return BAbsTime.make(f().lastModified()); }
    public boolean setLastModified(BAbsTime t) { return f().setLastModified(t.getMillis()); }
    public InputStream getInputStream() throws IOException { return new FileInputStream(f()); }
    public OutputStream getOutputStream() throws IOException { return new FileOutputStream(f()); }

    public long getCrc()
    {
      try (InputStream in = getInputStream()) { CRC32 c = new CRC32(); c.update(in.readAllBytes()); return c.getValue(); }
      catch (IOException e) { return -1; }
    }

    public BIFile[] listFiles()
    {
      String[] names = f().list();
      if (names == null) return new BIFile[0];
      Arrays.sort(names);
      BIFile[] r = new BIFile[names.length];
      for (int i = 0; i < names.length; ++i) r[i] = new LocalFile(path.merge(names[i]));
      return r;
    }

    public String toString() { return path.toString(); }

    private final FilePath path;
  }

  public static final Type TYPE = Sys.loadType(BFileSystem.class);
  public Type getType() { return TYPE; }
}

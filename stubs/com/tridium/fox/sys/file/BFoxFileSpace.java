// Stand-in for the host framework: the remote station's files seen through a file channel,
// read-only (find, list, read, size, modification time, CRC).
package com.tridium.fox.sys.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxResponse;

public class BFoxFileSpace
  extends BFileSpace
{
  public BFoxFileSpace(BFileChannel channel) { this.channel = channel; }

  public BIFile findFile(FilePath path) throws Exception
  {
    FoxResponse r = channel.send("stat", path.getBody());
    return r.getOptional("name") == null ? null : new FoxFile(path, r);
  }

  /**
   * Creating directories or files, deleting, writing (getOutputStream) and setting the
   * modification time all fail or do nothing in this stub, unlike the Niagara Fox file space,
   * which lets a permitted remote user save files to the station.
   */
  public BIFile makeDir(FilePath path) throws Exception { throw readOnly(); }
  public BIFile makeFile(FilePath path) throws Exception { throw readOnly(); }
  public void delete(FilePath path) throws Exception { throw readOnly(); }

  private static IOException readOnly() { return new IOException("The remote file space is read-only"); }

  private FoxResponse send(String command, FilePath path) throws IOException
  {
    try { return channel.send(command, path.getBody()); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.getMessage(), e); }
  }

  /** A remote file or directory, as last stated. */
  public class FoxFile
    extends BAbstractFile
    implements BIDirectory
  {
    FoxFile(FilePath path, FoxMessage m)
    {
      this.path = path;
      name = m.getString("name");
      dir = m.getBoolean("dir");
      size = m.getLong("size");
      modified = m.getLong("modified");
    }

    public String getFileName() { return name; }
    public FilePath getFilePath() { return path; }
    public boolean isDirectory() { return dir; }
    public long getSize() { return size; }
    public BAbsTime getLastModified() { return BAbsTime.make(modified); }
    public boolean setLastModified(BAbsTime time) { return false; }
    public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(send("read", path).getBlob("data", null)); }
    public OutputStream getOutputStream() throws IOException { throw readOnly(); }

    public long getCrc()
    {
      try { return send("crc", path).getLong("crc"); }
      catch (Exception e) { return -1; }
    }

    public BIFile[] listFiles()
    {
      FoxTuple[] t;
      try { t = send("list", path).list("f"); }
      catch (IOException e) { throw new javax.baja.sys.BajaRuntimeException(e); }
      BIFile[] r = new BIFile[t.length];
      for (int i = 0; i < t.length; ++i) r[i] = new FoxFile(path.merge(((FoxMessage)t[i]).getString("name")), (FoxMessage)t[i]);
      return r;
    }

    public String toString() { return path.toString(); }

    private final FilePath path;
    private final String name;
    private final boolean dir;
    private final long size, modified;
  }

  private final BFileChannel channel;

  public static final Type TYPE = Sys.loadType(BFoxFileSpace.class);
  public Type getType() { return TYPE; }
}

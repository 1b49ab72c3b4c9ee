// Stand-in for the host framework: the "file" channel. It serves, read-only, the files under the
// station home (BFileSystem's) to a remote user with read permission: stat, list, read and crc of
// a file path ("^a/b" or "a/b", home relative).
package com.tridium.fox.sys.file;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.security.PermissionException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxChannel;

public class BFileChannel
  extends BFoxChannel
{
  public BFileChannel() { super("file"); }

  /** Client side: one command about that path. */
  FoxResponse send(String command, String path) throws Exception
  {
    FoxRequest r = makeRequest(command);
    r.add("path", path);
    return sendSync(r);
  }

  public FoxResponse process(FoxRequest req) throws Throwable
  {
    if (!getPermissionsFor(BFileSystem.INSTANCE).hasOperatorRead()) throw new PermissionException("No read permission on files");
    File f = file(req.getString("path"));
    FoxResponse r = new FoxResponse(req);
    String c = req.command;
    if (c == "stat") { if (f.exists()) info(r, f); }
    else if (c == "list")
    {
      File[] kids = f.listFiles();
      if (kids != null) Arrays.sort(kids);
      for (File k : kids == null ? new File[0] : kids) { FoxMessage m = new FoxMessage("f"); info(m, k); r.add(m); }
    }
    else if (c == "read") r.add("data", Files.readAllBytes(f.toPath()));
    else if (c == "crc") { CRC32 crc = new CRC32(); crc.update(Files.readAllBytes(f.toPath())); r.add("crc", crc.getValue()); }
    else return super.process(req);
    return r;
  }

  private static void info(FoxMessage m, File f)
  {
    m.add("name", f.getName());
    m.add("dir", f.isDirectory());
    m.add("size", f.length());
    m.add("modified", f.lastModified());
  }

  /** The file of that path, which must stay under the home. */
  private static File file(String path) throws Exception
  {
    File home = BFileSystem.INSTANCE.getHome().getCanonicalFile();
    File f = BFileSystem.INSTANCE.toFile(new FilePath(path)).getCanonicalFile();
    if (!f.toPath().startsWith(home.toPath())) throw new PermissionException("Outside the station home: " + path);
    return f;
  }

  public static final Type TYPE = Sys.loadType(BFileChannel.class);
  public Type getType() { return TYPE; }
}

/*
 * Tests the file import descriptor that copies files from child station B into this JVM's station
 * A. start runs B.setUp in the child, which creates the user A logs in as and four files all
 * stamped T0, and then adds B to A's network. Each test adds a descriptor under the shared
 * station, maps local ords to remote ords, executes it, waits for idle and compares the local
 * files. file() and write() resolve paths in whichever JVM calls them, so B's shared/ tree and A's
 * imported copies live in separate station homes.
 */
package com.tridium.nd.file;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nd.util.BSimpleMap;

class FileImportTest
{
  /** Runs in B: its shared files, all modified at T0. */
  public static class B
  {
    /**
     * Grants fileUser every permission, because A connects to B as that user and the remote reads
     * need it.
     */
    public static void setUp() throws Exception
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      ((BUserService)Sys.getService(BUserService.TYPE)).add("fileUser", u);
      write("shared/a.txt", "a");
      write("shared/dir/b.txt", "b");
      write("shared/dir/sub/c.txt", "c");
      write("shared/dir/sub/d.txt", "d");
    }
    /** Same size and time, other content. */
    public static void changeB() throws Exception { write("shared/dir/b.txt", "B"); }
    /** b.txt newer by 2 s, c.txt by 0.5 s only (same second), d.txt older. */
    public static void touch()
    {
      file("shared/dir/b.txt").setLastModified(T0 + 2000);
      file("shared/dir/sub/c.txt").setLastModified(T0 + 500);
      file("shared/dir/sub/d.txt").setLastModified(T0 - 2000);
    }
  }

  /**
   * A fixed millisecond time rather than the current time, so sizes and times match on both sides
   * and the offsets in touch are exact.
   */
  static final long T0 = 1_600_000_000_000L;
  static ChildStation b;
  /**
   * B as seen from A's network; every test adds its descriptors under its files.
   */
  static BNiagaraStation station;

  /** A file of this JVM's station home. */
  static File file(String path) { return BFileSystem.INSTANCE.toFile(new FilePath(path)); }

  /**
   * The time is set after writing because writing sets the modification time to now, and the tests
   * compare against T0.
   */
  static void write(String path, String s) throws Exception
  {
    File f = file(path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), s);
    f.setLastModified(T0);
  }

  @BeforeAll
  static void start() throws Exception
  {
    // B must run setUp before addTo, so the user and files already exist when A connects.
    b = ChildStation.start("B", B.class);
    b.run("setUp");
    station = b.addTo(ChildStation.startStationA(), "fileUser");
  }

  @AfterAll
  static void stop() { b.close(); }

  /**
   * Names must differ between tests because all descriptors share one station.
   */
  static BNiagaraFileImport descriptor(String name, BFileOverwritePolicy policy)
  {
    BNiagaraFileImport d = new BNiagaraFileImport();
    d.setFileOverwritePolicy(policy);
    station.getFiles().add(name, d);
    return d;
  }

  static void map(BNiagaraFileDescriptor d, String local, String remote)
  {
    // Each call returns a new map that adds one pair, keyed by the local ord with the remote ord
    // as value; "file:^" makes both paths relative to the station home.
    d.setFiles(BSimpleMap.make(d.getFiles(), BOrd.make("file:^" + local), BOrd.make("file:^" + remote)));
  }

  /** Executes and waits for the end; answers the fault cause. */
  static String execute(BNiagaraFileDescriptor d) throws Exception
  {
    d.execute();
    await(() -> d.getState() == BDescriptorState.idle);
    return d.getFaultCause();
  }

  static String read(String path) throws Exception { return Files.readString(file(path).toPath()); }

  @Test
  void importsAFileAndAFolderKeepingTimesThenCopiesOnlyChangedCrcs() throws Exception
  {
    BNiagaraFileImport d = descriptor("checksum", BFileOverwritePolicy.DEFAULT);
    map(d, "import/a.txt", "shared/a.txt");
    map(d, "import/dir", "shared/dir");
    // Success leaves an empty fault cause; a.txt keeps B's time T0, not the time of the copy.
    assertEquals("", execute(d));
    assertEquals("a", read("import/a.txt"));
    assertEquals(T0, file("import/a.txt").lastModified());
    assertEquals("b", read("import/dir/b.txt"));
    assertEquals("c", read("import/dir/sub/c.txt"));

    b.run("changeB");
    // The DEFAULT policy compares checksums: the test expects this file to be copied back to "a"
    // even though its size and time match B's.
    write("import/a.txt", "x");  // same size and time as B's, other CRC: copied
    // Same content but a new time: the checksums match, so no copy happens and the time stays away
    // from T0.
    Files.writeString(file("import/dir/sub/c.txt").toPath(), "c");  // same CRC, other time: kept
    assertEquals("", execute(d));
    assertEquals("a", read("import/a.txt"));
    assertEquals("B", read("import/dir/b.txt"));
    assertNotEquals(T0, file("import/dir/sub/c.txt").lastModified());

    StringWriter spy = new StringWriter();
    d.spy(new SpyWriter(spy));
    // The spy page counts both runs as successful executions.
    assertTrue(spy.toString().contains("Total Successful Executions</th><td>2<"), spy.toString());
  }

  @Test
  void lastModifiedCopiesOnlyFilesNewerOnBToTheSecond() throws Exception
  {
    BNiagaraFileImport d = descriptor("lastModified", BFileOverwritePolicy.lastModified);
    map(d, "lm", "shared/dir");
    // The local copies start as "x" at T0; after touch, b.txt on B is 2000 ms newer, c.txt 500 ms
    // newer, and d.txt 2000 ms older.
    for (String f : new String[] { "lm/b.txt", "lm/sub/c.txt", "lm/sub/d.txt" }) write(f, "x");
    b.run("touch");
    assertEquals("", execute(d));
    // Only b.txt is copied, and it takes B's time T0 + 2000; c.txt is not newer to the second and
    // d.txt is older, so both keep "x".
    assertEquals(T0 + 2000, file("lm/b.txt").lastModified());
    assertEquals("x", read("lm/sub/c.txt"));
    assertEquals("x", read("lm/sub/d.txt"));
  }

  @Test
  void anEmptyMapOrAMissingRemoteFileFails() throws Exception
  {
    BNiagaraFileImport d = descriptor("empty", BFileOverwritePolicy.DEFAULT);
    // An empty map faults before any transfer.
    assertEquals("No files to process!", execute(d));
    assertTrue(d.getStatus().isFault());
    map(d, "none.txt", "shared/none.txt");
    // A missing remote file faults with its ord, and no local file is created.
    assertEquals("java.lang.Exception: Could not find Remote File: file:^shared/none.txt", execute(d));
    assertFalse(file("none.txt").exists());
  }
}

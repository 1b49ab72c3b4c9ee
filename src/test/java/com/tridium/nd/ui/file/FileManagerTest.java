/*
 * Tests the file manager on B's files extension, with station B in a child JVM, and the
 * BFileOrdsFE editor for the import's file map. B.setUp writes two files under B's shared folder.
 * The first test then discovers them, adds one import for a selection, and runs its last command
 * to copy the files into A's file system. The second test checks that the editor loads and saves
 * map entries row by row, with no station involved.
 */
package com.tridium.nd.ui.file;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.shell.BNiagaraWbShell;

/** The file manager on A's NiagaraNetwork/B/files, B in a child JVM; the files map editor. */
class FileManagerTest
{
  /** Station B: an admin user and shared/a.txt, shared/dir/b.txt in its home. */
  public static class B
  {
    /**
     * Runs in B's JVM. Each file's contents are its own relative path, so a copy can later be
     * recognised by its text.
     */
    public static void setUp() throws Exception
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
      for (String f : new String[] { "shared/a.txt", "shared/dir/b.txt" })
      {
        File file = BFileSystem.INSTANCE.toFile(new FilePath(f));
        // Creates shared and shared/dir before writing, since Files.writeString does not create
        // parent folders.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), f);
      }
    }
  }

  /**
   * Returns the first entry whose file name equals name, or null if none does.
   */
  static Object named(Object[] files, String name)
  {
    for (Object f : files) if (((BIFile)f).getFileName().equals(name)) return f;
    return null;
  }

  /** Discover lists B's files, folders expand, a file manager opened after leaving shows them again; Add makes one import of the selection; Execute copies them. */
  @Test
  void discoverAddExecute() throws Exception
  {
    BNiagaraNetwork n = ChildStation.startStationA();
    // Try-with-resources closes B's JVM even when an assertion fails.
    try (ChildStation b = ChildStation.start("B", B.class))
    {
      b.run("setUp");
      BNiagaraStation s = b.addTo(n, "admin");
      BNiagaraWbShell.INSTANCE.credentials = new BUsernameAndPassword("admin", "");

      BNiagaraFileManager m = new BNiagaraFileManager();
      m.loadValue(s.getFiles(), null);
      m.getController().discover.invoke();
      // After the first manager is deactivated, a new manager on the same extension shows the same
      // roots without running Discover again.
      m.deactivated();
      BNiagaraFileManager back = new BNiagaraFileManager();
      back.loadValue(s.getFiles(), null);
      assertArrayEquals(m.getLearn().getRoots(), back.getLearn().getRoots());
      MgrLearn l = m.getLearn();
      Object shared = named(l.getRoots(), "shared");
      assertTrue(l.hasChildren(shared));
      Object[] kids = l.getChildren(shared);
      // The selection holds a.txt twice plus the folder dir. The expected map has two entries, so
      // the duplicate collapses and the folder maps as one entry without listing its contents.
      l.getTable().setSelection(new Object[] { named(kids, "a.txt"), named(kids, "dir"), named(kids, "a.txt") });
      BDialog.answers.add(BDialog.OK);
      m.getController().add.invoke();
      BNiagaraFileImport d = (BNiagaraFileImport)s.getFiles().getChildren(BNiagaraFileImport.class)[0];
      // Each key equals its value, so each file keeps its path between B and A.
      assertEquals("{file:^shared/a.txt=file:^shared/a.txt, file:^shared/dir=file:^shared/dir}", d.getFiles().getMap().toString());

      m.getModel().getTable().setSelection(new BComponent[] { d });
      // The controller's last command is the one invoked as the Execute step.
      MgrController.IMgrCommand[] cmds = m.getController().getCommands();
      ((Command)cmds[cmds.length - 1]).invoke();
      // Execute runs in the background; the import returns to idle when it is done.
      await(() -> d.getState() == BDescriptorState.idle);
      assertEquals("", d.getFaultCause());
      // Read from this JVM's file system, which is A's. The text is the path B wrote, so the file
      // was copied from B, including a file found only inside the selected folder.
      assertEquals("shared/dir/b.txt", Files.readString(BFileSystem.INSTANCE.toFile(new FilePath("shared/dir/b.txt")).toPath()));
    }
  }

  /** The editor shows one row per entry and saves the edited rows back, dropping those missing an ord. */
  @Test
  void fileOrdsEditorSavesCompleteRows() throws Exception
  {
    // LinkedHashMap keeps insertion order, so rows[0] is the x entry and rows[1] is the y entry.
    Map<BOrd, BOrd> map = new LinkedHashMap<>();
    map.put(BOrd.make("file:^x"), BOrd.make("file:^rx"));
    map.put(BOrd.make("file:^y"), BOrd.make("file:^ry"));
    BFileOrdsFE fe = new BFileOrdsFE();
    fe.loadValue(BSimpleMap.make(map), null);
    BComponent[] rows = fe.getChildComponents();
    assertEquals(2, rows.length);
    ((BWbFieldEditor)fe.findWidget((BWidget)rows[0], "localOrdFe")).loadValue(BOrd.make("file:^z"), null);
    ((BWbFieldEditor)fe.findWidget((BWidget)rows[1], "remoteOrdFe")).loadValue(BString.make(""), null);
    // Row 0 keeps its remote ord with the new local z. Row 1's remote ord is blanked, so that row
    // is dropped from the saved map.
    assertEquals("{file:^z=file:^rx}", ((BSimpleMap)fe.saveValue()).getMap().toString());
  }
}

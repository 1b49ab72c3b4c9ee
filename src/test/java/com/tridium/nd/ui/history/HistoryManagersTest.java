/*
 * Tests the history import and export managers on B's histories extension, with station B in a
 * child JVM. Station A starts once in @BeforeAll, B.setUp creates B's histories, and the static
 * histories container is shared by both tests. The import test checks device grouping, matching by
 * system tags, and how imports are named. The export test creates histories on A and checks
 * filtering and export naming. Because both tests add to the same container, the slot names they
 * expect must differ.
 */
package com.tridium.nd.ui.history;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.security.BPermissions;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.ChildStation;
import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;
import com.tridium.workbench.shell.BNiagaraWbShell;

/** The history import and export managers on A's NiagaraNetwork/B/histories, B in a child JVM. */
class HistoryManagersTest
{
  /** Station B: an admin user; a history of its own, one of C and one of A. */
  public static class B
  {
    /**
     * Runs in B's JVM and creates three histories: one under B's own device, one under C and one
     * under A, so discovery can be shown to leave out A's.
     */
    public static void setUp()
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
      history("/B/Temp", "temp");
      history("/C/Log", "log");
      history("/A/Own", "log");
    }
  }

  /**
   * Creates a history in the database of whichever JVM calls it: B through setUp, A through the
   * export test. The tags go into the config's systemTags before the history is created.
   */
  static void history(String id, String tags)
  {
    BHistoryConfig c = new BHistoryConfig();
    c.set(BHistoryConfig.id, BHistoryId.make(id));
    c.setString(BHistoryConfig.systemTags, tags, null);
    ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().createHistory(c);
  }

  static ChildStation b;
  static BComponent histories;

  @BeforeAll
  static void start() throws Exception
  {
    BNiagaraNetwork n = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    b.run("setUp");
    histories = b.addTo(n, null).getHistories();
    BNiagaraWbShell.INSTANCE.credentials = new BUsernameAndPassword("admin", "");
  }

  @AfterAll
  static void stop() { b.close(); }

  /** Lists B's histories by device less A's, adds imports named by the shorthand rules; a system import matches by tags. */
  @Test
  void importManager() throws Exception
  {
    // The pattern lo* matches the log tag that C's and A's histories carry, but not temp.
    BNiagaraSystemHistoryImport sys = new BNiagaraSystemHistoryImport();
    sys.setSystemTagPatterns("lo*");
    histories.add("sys", sys);
    BNiagaraHistoryImportManager m = new BNiagaraHistoryImportManager();
    m.loadValue(histories, null);
    m.getController().discover.invoke();
    MgrLearn l = m.getLearn();
    Object[] devs = l.getRoots();
    // Only B's and C's devices are listed; A's own history is left out.
    assertEquals(2, devs.length);
    assertEquals("B", ((BHistoryDevice)devs[0]).getDeviceName());
    assertEquals("C", ((BHistoryDevice)devs[1]).getDeviceName());
    BIHistory temp = (BIHistory)l.getChildren(devs[0])[0], log = (BIHistory)l.getChildren(devs[1])[0];
    assertNull(l.getExisting(temp));
    // C's log history is already covered by the system import through its tags, while temp has no
    // match.
    assertSame(sys, l.getExisting(log));

    l.getTable().setSelection(new Object[] { temp, log });
    BDialog.answers.add(BDialog.OK);
    m.getController().add.invoke();
    // B's own history becomes remote_Temp with the short id ^Temp. C's history becomes C_Log and
    // keeps the full id /C/Log.
    BNiagaraHistoryImport t = (BNiagaraHistoryImport)histories.get("remote_Temp");
    assertEquals("^Temp", t.getHistoryId().toString());
    assertEquals("/C/Log", ((BNiagaraHistoryImport)histories.get("C_Log")).getHistoryId().toString());
    assertSame(t, l.getExisting(temp));
  }

  /** Lists A's histories less B's own and adds an export named by the shorthand rules. */
  @Test
  void exportManager() throws Exception
  {
    // These run in A's JVM. The /B/Copy history exists here to show that B's own histories are not
    // offered for export.
    history("/A/Log", "log");
    history("/B/Copy", "");
    BNiagaraHistoryExportManager m = new BNiagaraHistoryExportManager();
    m.loadValue(histories, null);
    m.getController().discover.invoke();
    MgrLearn l = m.getLearn();
    // Only A's /A/Log is offered for export.
    assertEquals(1, l.getRoots().length);
    l.getTable().setSelection(l.getRoots());
    BDialog.answers.add(BDialog.OK);
    m.getController().add.invoke();
    // A's own history is exported as local_Log with the short id ^Log.
    BNiagaraHistoryExport e = (BNiagaraHistoryExport)histories.get("local_Log");
    assertEquals("^Log", e.getHistoryId().toString());
    assertSame(e, l.getExisting(l.getRoots()[0]));
  }
}

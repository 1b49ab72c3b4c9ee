/*
 * Tests the schedule import and export managers against a second station B that runs in a child
 * JVM and is added to station A's network. The @BeforeAll step boots A, starts B, runs B.setUp
 * inside B, and keeps B's schedule device extension in a static field for both tests; @AfterAll
 * closes the child. Each test drives a manager through its controller commands and queues a dialog
 * answer first, so every OK prompt resolves without a user. Both tests add children to the same
 * shared extension, so their slot names must stay distinct.
 */
package com.tridium.nd.ui;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.schedule.BWeeklySchedule;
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
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.schedule.BNiagaraScheduleImportExt;
import com.tridium.nd.schedule.BNiagaraScheduleLearnResult;
import com.tridium.workbench.shell.BNiagaraWbShell;

/** The schedule import and export managers on A's NiagaraNetwork/B/schedules, B in a child JVM. */
class ScheduleManagersTest
{
  /** Station B: an admin user and two weekly schedules. */
  public static class B
  {
    /**
     * Runs in B's JVM through b.run("setUp"); the two slots added here are what discovery returns
     * as the supervisor ids slot:/Sched and slot:/Other, in that order.
     */
    public static void setUp()
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
      Sys.getStation().add("Sched", new BWeeklySchedule());
      Sys.getStation().add("Other", new BWeeklySchedule());
    }
  }

  /**
   * Child station handle, opened in start and closed in stop.
   */
  static ChildStation b;
  /**
   * B's schedules extension on A, the container both managers load and add into.
   */
  static BNiagaraScheduleDeviceExt schedules;

  @BeforeAll
  static void start() throws Exception
  {
    BNiagaraNetwork n = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    b.run("setUp");
    // The null second argument is passed as is; only the schedules extension of the resulting
    // station is kept.
    schedules = b.addTo(n, null).getSchedules();
    // Matches the admin user created on B with an empty password, so sessions the managers open to
    // B log in as that user.
    BNiagaraWbShell.INSTANCE.credentials = new BUsernameAndPassword("admin", "");
  }

  @AfterAll
  static void stop() { b.close(); }

  /** Discover runs the learn job over a session to B; Add makes an importing schedule; Match takes one of the same type. */
  @Test
  void importManager() throws Exception
  {
    BWeeklySchedule local = new BWeeklySchedule();
    BNiagaraScheduleImportExt x = new BNiagaraScheduleImportExt();
    // Points at a slot B does not have, so the later Match step has to overwrite it with
    // slot:/Other before the last assertion can pass.
    x.setSupervisorId("slot:/Gone");
    local.add("ext", x);
    schedules.add("Local", local);

    BNiagaraScheduleImportManager m = new BNiagaraScheduleImportManager();
    m.loadValue(schedules, null);
    m.getController().discover.invoke();
    MgrLearn l = m.getLearn();
    // Discover runs as a job, and the roots stay null until it has finished, so the test polls.
    await(() -> l.getRoots() != null);
    Object[] r = l.getRoots();
    assertEquals("slot:/Sched", ((BNiagaraScheduleLearnResult)r[0]).getSupervisorId());
    assertEquals("slot:/Other", ((BNiagaraScheduleLearnResult)r[1]).getSupervisorId());

    l.getTable().setSelection(new Object[] { r[0] });
    // The queued OK answers the dialog that Add opens; without it no component would be added.
    BDialog.answers.add(BDialog.OK);
    m.getController().add.invoke();
    BWeeklySchedule added = (BWeeklySchedule)schedules.get("Sched");
    assertEquals("slot:/Sched", ((BNiagaraScheduleImportExt)added.get("ext")).getSupervisorId());
    // After Add, the learn side maps the discovered row to the new component as its existing
    // match.
    assertSame(added, l.getExisting(r[0]));

    BNiagaraScheduleLearnResult other = new BNiagaraScheduleLearnResult();
    other.setTypeStr("baja:Component");
    // A learn result whose type string is baja:Component does not match a weekly schedule, so
    // Match depends on the type.
    assertFalse(l.isMatchable(other, local));
    l.getTable().setSelection(new Object[] { r[1] });
    m.getModel().getTable().setSelection(new BComponent[] { local });
    BDialog.answers.add(BDialog.OK);
    m.getController().match.invoke();
    assertEquals("slot:/Other", x.getSupervisorId());
  }

  /** The export manager's rows are the exports; opening one goes to the local schedule. */
  @Test
  void exportManager() throws Exception
  {
    BWeeklySchedule out = new BWeeklySchedule();
    Sys.getStation().add("Out", out);
    // An export for slot:/Out, which was just added to A's station.
    BComponent e = schedules.makeExport("slot:/Out");
    schedules.add("export", e);
    BNiagaraScheduleExportManager m = new BNiagaraScheduleExportManager();
    m.loadValue(schedules, null);
    assertArrayEquals(new Object[] { e }, m.getModel().getRows());
    // Double-clicking row 0, column 0 follows the export; the shell's newest hyperlink must
    // resolve to the local Out schedule.
    m.getController().cellDoubleClicked(m.getModel().getTable(), null, 0, 0);
    BNiagaraWbShell shell = BNiagaraWbShell.INSTANCE;
    assertSame(out, shell.hyperlinks.get(shell.hyperlinks.size() - 1).get());
  }
}

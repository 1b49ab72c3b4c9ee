/*
 * Tests schedule discovery, import and export between this JVM (A) and child station B. start runs
 * B.setUp, which creates the admin user, B's own schedule Sched, and a disabled station A in B's
 * network holding FromA, an import of A's slot:/Out. A then adds B, logging in as admin. Tests
 * work through the schedule device ext of b. The helpers schedule() and imported() build schedules
 * in whichever JVM calls them.
 */
package com.tridium.nd.schedule;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** A (this JVM) takes schedules from and gives them to B (a child JVM). */
class ScheduleTransferTest
{
  /**
   * The child process running B.
   */
  static ChildStation child;
  /**
   * B as a station in A's network.
   */
  static BNiagaraStation b;

  @BeforeAll
  static void start() throws Exception
  {
    child = ChildStation.start("B", B.class);
    child.run("setUp");
    b = child.addTo(ChildStation.startStationA(), "admin");
  }

  @AfterAll
  static void stop() { child.close(); }

  /** Script of station B: a schedule of its own, and one it takes from A's slot:/Out. */
  public static class B
  {
    public static void setUp()
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
      schedule("Sched", BWeeklySchedule.monday, "08:00-17:00");
      BNiagaraStation a = new BNiagaraStation();
      // Disabled, so B never connects back. FromA exists on B so that discovery and the export
      // test have it to find.
      a.setEnabled(false);
      ((BComponent)BOrd.make("slot:/Drivers/NiagaraNetwork").get()).add("A", a);
      imported(a.getSchedules(), "FromA", "slot:/Out");
    }

    public static void checkExported()
    {
      // The export from A writes into B's FromA, because FromA imports A's slot:/Out.
      assertEquals("09:00-10:00", ((BWeeklySchedule)BOrd.make("slot:/Drivers/NiagaraNetwork/A/schedules/FromA").get()).get(BWeeklySchedule.tuesday).toString());
    }
  }

  /** A running schedule of the station, changed once, so it has a version. */
  static BWeeklySchedule schedule(String name, Property day, String events)
  {
    BWeeklySchedule s = new BWeeklySchedule();
    Sys.getStation().add(name, s);
    // The day is set after the schedule is added to the running station, so the change gives it a
    // lastModified version.
    s.set(day, BString.make(events));
    return s;
  }

  /** A schedule under that ext that takes the remote schedule of that ord; answers its import ext. */
  static BNiagaraScheduleImportExt imported(BNiagaraScheduleDeviceExt schedules, String name, String supervisorId)
  {
    BWeeklySchedule s = new BWeeklySchedule();
    BNiagaraScheduleImportExt x = new BNiagaraScheduleImportExt();
    x.setSupervisorId(supervisorId);
    // The ext is attached before the schedule joins the device ext.
    s.add("importExt", x);
    schedules.add(name, s);
    return x;
  }

  /** Executes the descriptor and waits until it is done. */
  static void execute(BDescriptor d) throws Exception
  {
    d.execute();
    await(() -> d.getState() == BDescriptorState.idle);
  }

  @Test
  void discoveryMakesOneResultPerScheduleOfB() throws Exception
  {
    // Discovery runs as a job; the test waits until it completes, then reads the results as its
    // children.
    BJob job = (BJob)b.getSchedules().submitDiscoveryJob().get();
    await(() -> job.getJobState().isComplete());
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(100, job.getProgress());
    BNiagaraScheduleLearnResult[] r = (BNiagaraScheduleLearnResult[])job.getChildren(BNiagaraScheduleLearnResult.class);
    assertEquals(2, r.length);
    // Results come in name order: FromA first, then Sched.
    assertEquals("FromA", r[0].getName());
    assertEquals("slot:/Drivers/NiagaraNetwork/A/schedules/FromA", r[0].getSupervisorId());
    assertEquals("Sched", r[1].getName());
    assertEquals("slot:/Sched", r[1].getSupervisorId());
    assertEquals("schedule:WeeklySchedule", r[1].getTypeStr());
  }

  @Test
  void importTakesBsScheduleUnlessCurrent() throws Exception
  {
    BNiagaraScheduleImportExt x = imported(b.getSchedules(), "Imp", "slot:/Sched");
    BWeeklySchedule s = (BWeeklySchedule)x.getSubordinate();
    execute(x);
    assertEquals("", x.getFaultCause());
    assertEquals("08:00-17:00", s.get(BWeeklySchedule.monday).toString());

    // A local change that keeps B's version: A counts as current, so B sends nothing.
    BAbsTime v = s.getLastModified();
    assertFalse(v.isNull());
    s.set(BWeeklySchedule.monday, BString.make("local"));
    // Restoring B's version makes A count as current, so the import keeps the local change.
    s.set(BWeeklySchedule.lastModified, v);
    execute(x);
    assertEquals("local", s.get(BWeeklySchedule.monday).toString());
  }

  @Test
  void exportGivesAsScheduleToB() throws Exception
  {
    BWeeklySchedule out = schedule("Out", BWeeklySchedule.tuesday, "09:00-10:00");
    BNiagaraScheduleExport e = (BNiagaraScheduleExport)b.getSchedules().makeExport("slot:/Out");
    b.getSchedules().add("export", e);
    execute(e);
    assertEquals("", e.getFaultCause());
    // The export records the version of A's schedule that it sent.
    assertEquals(out.getLastModified(), e.get(BNiagaraScheduleExport.subordinateVersion));
    child.run("checkExported");
  }

  @Test
  void bRefusesUsersWithoutAdminRightsAndUnknownCommands() throws Exception
  {
    b.getClientConnection().setUsername("nobody");
    // The disconnect makes the next connection log in as "nobody", who has no admin rights on B.
    b.getClientConnection().manualDisconnect();
    try
    {
      BNiagaraScheduleImportExt x = imported(b.getSchedules(), "Refused", "slot:/Sched");
      BNiagaraScheduleExport e = new BNiagaraScheduleExport(x.getSubordinate().getSlotPathOrd().toString());
      b.getSchedules().add("refusedExport", e);
      for (BDescriptor d : new BDescriptor[] { x, e })
      {
        execute(d);
        assertTrue(d.getStatus().isFault());
        // Both the import and the export fault with a permission exception.
        assertTrue(d.getFaultCause().startsWith("javax.baja.security.PermissionException"), d.getFaultCause());
      }
      BNiagaraScheduleDeviceExt d = b.getSchedules();
      d.openConnection(x);
      // B rejects an unknown schedule command; the connection keyed by x is closed in finally.
      try { assertThrows(InvalidCommandException.class, () -> d.send(new FoxRequest("schedule", "delete"))); }
      finally { d.closeConnection(x); }
    }
    finally { b.getClientConnection().setUsername("admin"); }
  }
}

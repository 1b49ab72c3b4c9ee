/*
 * Tests the history import, export and system-tag descriptors between this JVM (A) and child
 * station B. start boots A's network, starts B and adds it to A, logging in as admin, a user
 * created by B's static block. Each test adds a descriptor under stationB's histories, executes
 * it, waits for idle and reads the fault cause. Results on A are checked here through db() and
 * count(). Results on B are checked by running B's methods, which call the same helpers inside the
 * child JVM against B's own database.
 */
package com.tridium.nd.history;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** A (this JVM) imports from and exports to B (a child JVM). */
class NiagaraHistoryTest
{
  static ChildStation b;
  static BNiagaraStation stationB;

  @BeforeAll
  static void start() throws Exception
  {
    BNiagaraNetwork n = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    stationB = b.addTo(n, "admin");
  }

  @AfterAll
  static void stop() { b.close(); }

  @Test
  void importCreatesTheHistoryThenAppendsOnlyNewRecords() throws Exception
  {
    BNiagaraHistoryImport imp = new BNiagaraHistoryImport();
    stationB.getHistories().add("temp", imp);
    // With no history id set, the import faults before contacting B.
    assertEquals("History id is null.", execute(imp));

    b.run("temp");
    // The "^Temp" id resolves against B, and the import stores the history as /B/Temp in A's
    // database, copying its system tags.
    imp.setHistoryId(BHistoryId.make("^Temp"));
    assertEquals("", execute(imp));
    BHistoryId id = BHistoryId.make("/B/Temp");
    assertEquals("temp", db().getHistory(id).getConfig().getSystemTags());
    assertEquals(2, count(id));

    b.run("moreTemp");
    assertEquals("", execute(imp));
    // A second run appends only the newer record at 3000: the count becomes 3, not 5.
    assertEquals(3, count(id));
  }

  @Test
  void exportCreatesTheHistoryOnBThenAppendsOnlyNewRecordsAndUpdatesTheConfig() throws Exception
  {
    log("/A/Log", "log", 1000, 2000);
    BNiagaraHistoryExport exp = new BNiagaraHistoryExport();
    exp.setHistoryId(BHistoryId.make("^Log"));
    stationB.getHistories().add("log", exp);
    assertEquals("", execute(exp));
    // B's check expects two records and a source that points at A's station in B's network.
    b.run("logCreated");

    log("/A/Log", "log", 3000);
    BHistoryConfig c = (BHistoryConfig)db().getHistory(BHistoryId.make("/A/Log")).getConfig().newCopy();
    c.setString(BHistoryConfig.systemTags, "log;new", null);
    // Reconfiguring A's history before the second export lets B verify that both the new record
    // and the changed tags arrive.
    db().reconfigureHistory(c);
    assertEquals("", execute(exp));
    b.run("logUpdated");
  }

  @Test
  void exportIsRefusedWhileBImportsThatHistoryFromA() throws Exception
  {
    log("/A/Imported", "", 1000);
    // B adds an import of /A/Imported, so A's export of the same history must be refused.
    b.run("importsFromA");
    BNiagaraHistoryExport exp = new BNiagaraHistoryExport();
    exp.setHistoryId(BHistoryId.make("/A/Imported"));
    stationB.getHistories().add("imported", exp);
    assertEquals("javax.baja.history.HistoryException: Active import already exists for history: /A/Imported", execute(exp));
  }

  @Test
  void systemExportSendsTheHistoriesWhoseTagsMatch() throws Exception
  {
    log("/A/Sys1", "sys", 1000);
    // Tags are separated by semicolons, so "x;sys" matches the pattern "sys"; /A/Other's tag does
    // not, and it must not reach B.
    log("/A/Sys2", "x;sys", 1000);
    log("/A/Other", "other", 1000);
    BNiagaraSystemHistoryExport exp = new BNiagaraSystemHistoryExport();
    stationB.getHistories().add("sys", exp);
    // Without patterns, the system export faults.
    assertEquals("System Tag Patterns is null.", execute(exp));
    exp.setSystemTagPatterns("sys");
    assertEquals("", execute(exp));
    b.run("sysExported");
  }

  @Test
  void systemImportBringsTheHistoriesWhoseTagsMatchThenOnlyNewRecords() throws Exception
  {
    b.run("boilers");
    BNiagaraSystemHistoryImport imp = new BNiagaraSystemHistoryImport();
    imp.setSystemTagPatterns("chiller*");
    stationB.getHistories().add("boilers", imp);
    // A pattern that matches nothing is a fault, not an empty success.
    assertEquals("No matching histories found for System Tag Patterns provided.", execute(imp));

    imp.setSystemTagPatterns("boiler*");
    assertEquals("", execute(imp));
    // "boiler*" matches boiler1 and the boiler2 tag inside "x;boiler2"; /B/Fan is left out.
    assertEquals(2, count(BHistoryId.make("/B/Boiler1")));
    assertEquals(1, count(BHistoryId.make("/B/Boiler2")));
    assertFalse(db().exists(BHistoryId.make("/B/Fan")));

    b.run("moreBoiler");
    assertEquals("", execute(imp));
    // As with the single import, only B's new record is appended.
    assertEquals(3, count(BHistoryId.make("/B/Boiler1")));
  }

  static String execute(BDescriptor d) throws Exception
  {
    d.execute();
    await(() -> d.getState() == BDescriptorState.idle);
    return d.getFaultCause();
  }

  static BHistoryDatabase db() { return ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase(); }

  static int count(BHistoryId id)
  {
    int n = 0;
    // A time query with null bounds covers every record; the cursor is walked to count them.
    for (Cursor c = db().getHistory(id).timeQuery(null, null).cursor(); c.next(); ) n++;
    return n;
  }

  /** Creates the history if missing and appends records at the given times. */
  static void log(String id, String tags, long... times)
  {
    BHistoryId hid = BHistoryId.make(id);
    // Tags are applied only when the history is created; later calls just append records, one per
    // time given.
    if (!db().exists(hid))
    {
      BHistoryConfig c = new BHistoryConfig();
      c.set(BHistoryConfig.id, hid);
      c.setString(BHistoryConfig.systemTags, tags, null);
      db().createHistory(c);
    }
    for (long t : times)
    {
      BHistoryRecord r = new BHistoryRecord();
      r.set(BHistoryRecord.timestamp, BAbsTime.make(t));
      db().getHistory(hid).append(r);
    }
  }

  public static class B
  {
    /**
     * Runs in B when the class is initialised there, creating the admin user that A uses.
     */
    static
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
    }

    public static void temp() { log("/B/Temp", "temp", 1000, 2000); }
    public static void moreTemp() { log("/B/Temp", "temp", 3000); }

    public static void boilers() { log("/B/Boiler1", "boiler1", 1000, 2000); log("/B/Boiler2", "x;boiler2", 1000); log("/B/Fan", "fan", 1000); }
    public static void moreBoiler() { log("/B/Boiler1", "boiler1", 3000); }

    public static void logCreated()
    {
      assertEquals(2, count(LOG));
      // The export records A's station slot in B's network as the source.
      assertEquals("station:|slot:/Drivers/NiagaraNetwork/A", db().getHistory(LOG).getConfig().getSource().encodeToString());
    }

    public static void logUpdated()
    {
      assertEquals(3, count(LOG));
      BHistoryConfig c = db().getHistory(LOG).getConfig();
      assertEquals("log;new", c.getSystemTags());
      // Tags follow A's reconfiguration, while the source still holds a single entry after the
      // second export.
      assertEquals(1, c.getSource().size());
    }

    public static void importsFromA()
    {
      BNiagaraNetwork n = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
      BNiagaraStation a = (BNiagaraStation)n.getStation("A");
      // Reuses station A in B's network if an earlier call added it; enabling it makes the import
      // active.
      if (a == null) n.add("A", a = new BNiagaraStation());
      a.setEnabled(true);
      BNiagaraHistoryImport imp = new BNiagaraHistoryImport();
      imp.setHistoryId(BHistoryId.make("^Imported"));
      a.getHistories().add("imported", imp);
    }

    public static void sysExported()
    {
      assertEquals(1, count(BHistoryId.make("/A/Sys1")));
      assertEquals(1, count(BHistoryId.make("/A/Sys2")));
      assertFalse(db().exists(BHistoryId.make("/A/Other")));
    }

    static final BHistoryId LOG = BHistoryId.make("/A/Log");
  }
}

/*
 * Checks alarm transfer between station A in this JVM and station B in a child JVM. Each station
 * routes its "hvac" class to a station recipient for the other. An alarm raised on B must reach A
 * with its class, source, source name and hyperlink rewritten, and A's acks and notes must travel
 * back to B. Further tests cover source name replacement, replay after an outage, a refused send,
 * the queries that choose what to replay, and a stop in the middle of a send. Both stations and
 * their alarm databases are shared by all tests. Class B holds the scripts that run inside B.
 */
package com.tridium.nd.alarm;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.Queue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** A in this JVM, B in a child JVM; each routes its "hvac" alarms to the other station. */
class AlarmTransferTest
{
  static ChildStation child;
  static BNiagaraNetwork net;
  static BNiagaraStation b;

  @BeforeAll
  static void start() throws Exception
  {
    net = ChildStation.startStationA();
    child = ChildStation.start("B", B.class);
    // A's side of the setup: a "peer" user and hvac routed to B.
    setup("B");
    b = child.addTo(net, "peer");
    // Alarms from B are filed under "fromB_" plus their own class, e.g. hvac becomes fromB_hvac,
    // so that class must exist on A.
    b.getAlarms().setAlarmClass("fromB_%alarmClass%");
    svc().add("fromB_hvac", new BAlarmClass());
    // A's first connection makes B's station "A" (from A's hello); B then logs in here as "peer"
    BFoxClientConnection.Interest i = new BFoxClientConnection.StringInterest("hello");
    b.getClientConnection().engageNoRetry(i);
    b.getClientConnection().disengage(i);
    // knowA makes B's station A log in here as peer and enables it.
    child.run("knowA");
  }

  @AfterAll
  static void stop() { if (child != null) child.close(); }

  /** User "peer" with every permission; alarm class hvac routed to the station recipient for other. */
  static void setup(String other)
  {
    BUser u = new BUser();
    u.setPermissions(BPermissions.all);
    Sys.getService(BUserService.TYPE).add("peer", u);
    route("hvac", other);
  }

  /**
   * Creates the class and a recipient named "to" plus the station, then links the class's alarm
   * topic to the recipient's routeAlarm, so each alarm routed to the class goes to that station.
   */
  static void route(String alarmClass, String station)
  {
    BAlarmClass c = new BAlarmClass();
    svc().add(alarmClass, c);
    BStationRecipient r = new BStationRecipient();
    r.setString(BStationRecipient.remoteStation, station);
    svc().add("to" + station, r);
    r.linkTo(c, BAlarmClass.alarm, BStationRecipient.routeAlarm);
  }

  static BAlarmService svc() { return (BAlarmService)Sys.getService(BAlarmService.TYPE); }

  static List<BAlarmRecord> records()
  {
    List<BAlarmRecord> r = new ArrayList<>();
    // Records come back in the database's cursor order, which the ordering assertion below relies
    // on.
    for (Cursor c = svc().getAlarmDb().cursor(); c.next(); ) r.add((BAlarmRecord)c.get());
    return r;
  }

  /** This station's record of that source state, once it is there. */
  static BAlarmRecord awaitRecord(String state) throws Exception
  {
    BAlarmRecord[] r = new BAlarmRecord[1];
    // The lambda stores each record it inspects in r[0], so when anyMatch stops at a match, r[0]
    // holds that record; the array lets the lambda write to a local.
    await(() -> records().stream().anyMatch(x -> (r[0] = x).getSourceState().equals(state)));
    return r[0];
  }

  static BAlarmRecord alarm(String state, BFacets data)
  {
    BAlarmRecord r = new BAlarmRecord();
    r.setString(BAlarmRecord.sourceState, state);
    r.setSource(BOrdList.make(BOrd.make("slot:/pt1")));
    r.setAlarmData(data);
    // Routed through the local hvac class and so on to the recipient for the other station.
    svc().lookupAlarmClass("hvac").invoke(BAlarmClass.routeAlarm, r, null);
    return r;
  }

  static void note(BAlarmRecord r)
  {
    // Adds a notes facet and a fresh lastUpdate, stores the record, then routes it back to the
    // station it came from.
    r.setAlarmData(BFacets.make(r.getAlarmData(), "notes", BString.make("checked")));
    r.setLastUpdate(BAbsTime.now());
    svc().getAlarmDb().update(r);
    svc().doRouteToSource(r);
  }

  @Test
  void alarmRoutedOnBReachesAAndTheAckAndNotesGoBack() throws Exception
  {
    child.run("raise");
    BAlarmRecord a = awaitRecord("first"), a2 = awaitRecord("second");
    List<String> order = new ArrayList<>();
    for (BAlarmRecord r : records()) order.add(r.getSourceState());
    // first was routed before second, so it must come first in A's database too.
    assertTrue(order.indexOf("first") < order.indexOf("second"));
    assertEquals("fromB_hvac", a.getAlarmClass());
    // The source gains the ord of A's alarm extension for B.
    assertEquals(BOrdList.add(BOrdList.make(BOrd.make("slot:/pt1")), BOrd.make("slot:/Drivers/NiagaraNetwork/B/alarms")), a.getSource());
    // B's sourceName AHU1 arrives prefixed with the station's name.
    assertEquals("B:AHU1", a.getAlarmData().gets("sourceName", null));
    String session = "ip:localhost|fox:" + child.port + "|";
    // A bare slot hyperlink is made absolute through B's host and Fox port; second already carried
    // that form, and it is kept.
    assertEquals(session + "slot:/pt1", a.getAlarmData().gets("hyperlinkOrd", null));
    assertEquals(session + "slot:/pt2", a2.getAlarmData().gets("hyperlinkOrd", null));
    // second had no sourceName, and the prefix does not create one.
    assertNull(a2.getAlarmData().get("sourceName"));
    svc().ackAlarm(a);
    note(a2);
    // The ack on first and the note on second must both show up in B's records.
    child.run("ackedAndNoted");
    await(() -> svc().getAlarmDb().getRecord(a.getUuid()).getAckState() == BAckState.acked);
  }

  @Test
  void sourceNameReplaceNamesAnAlarmThatHasNone() throws Exception
  {
    // Replace sets B's display name as the source name; the finally puts back the prepend form
    // that the other tests expect.
    b.getAlarms().setSourceName(new BTextCustomizer(BTextOp.replace, BFormat.make("%parent.parent.displayName%")));
    try
    {
      child.run("raisePlain");
      // plain had no sourceName, yet replace gives it one.
      assertEquals("B", awaitRecord("plain").getAlarmData().gets("sourceName", null));
    }
    finally { b.getAlarms().setSourceName(new BTextCustomizer(BTextOp.prepend, BFormat.make("%parent.parent.displayName%:"))); }
  }

  @Test
  void whatBMissedWhileALinkWasDownIsReplayed() throws Exception
  {
    // A raises an hvac alarm of its own, which goes to B.
    BAlarmRecord mine = alarm("fromA", BFacets.NULL);
    child.run("gotFromA");
    // With A's network in fault, B sees A as down; what B raises or notes during that time must
    // reach A once configOk brings the network back.
    net.configFail("outage");
    try { child.run("outage"); }
    finally { net.configOk(); }
    awaitRecord("during");
    // B's note on A's alarm comes back to A as a notes facet.
    await(() -> svc().getAlarmDb().getRecord(mine.getUuid()).getAlarmData().get("notes") != null);
    BAlarmRecord r = svc().getAlarmDb().getRecord(mine.getUuid());
    // The returned record carries A's own class and source, not the rewritten ones.
    assertEquals("hvac", r.getAlarmClass());
    assertEquals(mine.getSource(), r.getSource());
  }

  @Test
  void aSenderWithoutPermissionIsRefusedAndSeesTheCause() throws Exception
  {
    BUser peer = (BUser)Sys.getService(BUserService.TYPE).get("peer");
    // With only operatorWrite, B's send as peer is refused; the refused script waits until B
    // records a PermissionException.
    peer.setPermissions(BPermissions.operatorWrite);
    try { child.run("refused"); }
    finally { peer.setPermissions(BPermissions.all); }
    // Once full permissions are back, the refused alarm is still delivered.
    awaitRecord("refused");
  }

  @Test
  void replayQueriesPickNewAlarmsUpdatesAndPendingAcksSinceTheLastSend() throws Exception
  {
    // C stays disabled and never connects, so only the replay queries fill its queue.
    BNiagaraStation c = new BNiagaraStation();
    c.setEnabled(false);
    c.setAddress(BOrd.make("ip:localhost"));
    net.add("C", c);
    route("forC", "C");
    BNiagaraAlarmDeviceExt ext = c.getAlarms();
    // since is taken before the records are written; put stamps each lastUpdate one second after
    // or before it.
    BAbsTime since = BAbsTime.now();
    BOrdList viaC = BOrdList.add(BOrdList.make(BOrd.make("slot:/p")), BOrd.make(ext.getSlotPath()));
    BFacets notes = BFacets.make("notes", BString.make("n"), "hyperlinkOrd", BString.make("ip:localhost|fox:1911|slot:/p"));
    // Only new, noted and pending may be queued: old is older than since, otherClass is not routed
    // to C, and unnoted, though it came through C, is left out.
    put("new", "forC", 1, BAckState.unacked, BOrdList.make(BOrd.make("slot:/p")), BFacets.NULL);
    put("old", "forC", -1, BAckState.unacked, BOrdList.make(BOrd.make("slot:/p")), BFacets.NULL);
    put("otherClass", "x", 1, BAckState.unacked, BOrdList.make(BOrd.make("slot:/p")), BFacets.NULL);
    put("noted", "x", 1, BAckState.acked, viaC, notes);
    put("unnoted", "x", 1, BAckState.unacked, viaC, BFacets.NULL);
    put("pending", "x", -1, BAckState.ackPending, viaC, notes);
    // Each query puts what it selects on the private workQueue, which is read by reflection below.
    ext.new InitNewAlarms(since).execute();
    ext.new InitAlarmUpdates(since).execute();
    ext.new InitAckPending().execute();
    Field f = BNiagaraAlarmDeviceExt.class.getDeclaredField("workQueue");
    f.setAccessible(true);
    List<String> sent = new ArrayList<>();
    BAlarmRecord ack = null;
    // The loop leaves ack holding the last queued record, pending.
    for (Object o : ((Queue)f.get(ext)).toArray()) sent.add((ack = ((BNiagaraAlarmDeviceExt.AlarmRecordQueueItem)o).record).getSourceState());
    assertEquals(List.of("new", "noted", "pending"), sent);
    // Sent back toward C, its source drops C's extension ord and its hyperlink becomes the bare
    // slot ord.
    assertEquals(BOrdList.make(BOrd.make("slot:/p")), ack.getSource());
    assertEquals("slot:/p", ack.getAlarmData().gets("hyperlinkOrd", null));
  }

  @Test
  void aStopWhileSendingReleasesTheConnectionAndAStartSendsAgain() throws Exception
  {
    BNiagaraAlarmDeviceExt ext = b.getAlarms();
    // This separate interest keeps B's connection up, so the assertion below checks only the
    // extension's own hold.
    BFoxClientConnection.Interest held = new BFoxClientConnection.StringInterest("held");
    b.getClientConnection().engageNoRetry(held);
    Subscriber stopper = new Subscriber()
    {
      // Stops the extension from inside its own event as soon as it reports that it is sending.
      public void event(BComponentEvent e) { if (ext.getWorkerState().equals("sending alarms...")) ext.stop(); }
    };
    stopper.subscribe(ext);
    try
    {
      alarm("whileStopping", BFacets.NULL);
      await(() -> !ext.isRunning() && ext.getWorkerState().equals("disengaged"));
      // The stop must release the extension's interest even in the middle of a send.
      assertFalse(b.getClientConnection().isEngaged(ext));
      stopper.unsubscribe(ext);
      ext.start();
      alarm("afterRestart", BFacets.NULL);
      // B must receive the alarm raised after the restart.
      child.run("gotAfterRestart");
    }
    finally
    {
      // Repeated in finally so that a failed step still leaves the extension running for the other
      // tests and releases the held interest.
      stopper.unsubscribe(ext);
      ext.start();
      b.getClientConnection().disengage(held);
    }
  }

  /**
   * Appends straight to the database without routing, so only the replay queries can pick the
   * record up.
   */
  static void put(String state, String alarmClass, int seconds, BAckState ack, BOrdList source, BFacets data)
  {
    BAlarmRecord r = new BAlarmRecord();
    r.setString(BAlarmRecord.sourceState, state);
    r.setAlarmClass(alarmClass);
    r.setAckState(ack);
    r.setSource(source);
    r.setAlarmData(data);
    // seconds offsets lastUpdate from now, e.g. -1 stamps it one second in the past.
    r.setLastUpdate(BAbsTime.make(BAbsTime.now().getMillis() + seconds * 1000L));
    svc().getAlarmDb().append(r);
  }

  /** Script of station B (child JVM). */
  public static class B
  {
    static BAlarmRecord first, second;

    /**
     * B's alarm extension for station A.
     */
    static BNiagaraAlarmDeviceExt ext() { return (BNiagaraAlarmDeviceExt)BOrd.make("slot:/Drivers/NiagaraNetwork/A/alarms").get(); }

    public static void knowA()
    {
      // B's side of the setup: a peer user and hvac routed to A.
      setup("A");
      BNiagaraStation a = (BNiagaraStation)ext().getDevice();
      // B logs in to A as peer and enables the entry that was created disabled from A's hello.
      a.getClientConnection().setUsername("peer");
      a.setEnabled(true);
    }

    public static void raise()
    {
      first = alarm("first", BFacets.make("sourceName", BString.make("AHU1"), "hyperlinkOrd", BString.make("slot:/pt1")));
      int port = ((BNiagaraNetwork)BOrd.make("slot:/Drivers/NiagaraNetwork").get()).getFoxService().getPort();
      // second's hyperlink already names B's own host and Fox port.
      second = alarm("second", BFacets.make("hyperlinkOrd", "ip:localhost|fox:" + port + "|slot:/pt2"));
    }

    public static void ackedAndNoted() throws Exception
    {
      await(() -> svc().getAlarmDb().getRecord(first.getUuid()).getAckState() == BAckState.acked
        && svc().getAlarmDb().getRecord(second.getUuid()).getAlarmData().get("notes") != null);
      BAlarmRecord r = svc().getAlarmDb().getRecord(first.getUuid());
      // On B the record keeps its original source, hyperlink and class.
      assertEquals(first.getSource(), r.getSource());
      assertEquals("slot:/pt1", r.getAlarmData().gets("hyperlinkOrd", null));
      assertEquals("hvac", r.getAlarmClass());
      // A successful send leaves a last send time.
      assertFalse(ext().getLastSendTime().isNull());
    }

    public static void raisePlain() { alarm("plain", BFacets.NULL); }

    public static void gotFromA() throws Exception { awaitRecord("fromA"); }

    public static void gotAfterRestart() throws Exception { awaitRecord("afterRestart"); }

    /** With A's network in fault: a new alarm here, notes on A's alarm. */
    public static void outage() throws Exception
    {
      // Waits until B sees A as down because A's network is in fault.
      await(() -> ext().getDevice().getStatus().isDown());
      alarm("during", BFacets.NULL);
      note(awaitRecord("fromA"));
    }

    public static void refused() throws Exception
    {
      // Cleared first so the wait below sees only this send's failure.
      ext().setLastSendFailureCause("");
      alarm("refused", BFacets.NULL);
      await(() -> ext().getLastSendFailureCause().contains("PermissionException"));
    }
  }
}

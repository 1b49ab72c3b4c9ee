/*
 * Starts station A in this JVM and drives its SysDef provider directly through provider sessions.
 * All tests share one provider p; the lifecycle test restarts it before returning so the others
 * find it running whatever order they run in. record opens and closes a session for each read, so
 * polling never leaves a session open. The tests cover shutdown with and without force, A's own
 * record following its Fox port and services, route walking and purge over a cycle, version-gated
 * updates with their events, and the tunnelling actions.
 */
package com.tridium.nd.sysdef;

import static com.tridium.nd.sysdef.BResolveBits.*;
import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.job.BJobService;
import javax.baja.nd.BStationRole;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.util.BNameList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.ChildStation;

/** The SysDef provider, its sessions and the local record of one station (A). */
class SysDefProviderTest
{
  static BNiagaraNetwork n;
  static BSysDefProvider p;

  @BeforeAll
  static void start() throws Exception
  {
    n = ChildStation.startStationA();
    p = n.getSysDefProvider();
    // Waits until the provider has written A's own record, which every test reads.
    await(() -> record("A") != null);
  }

  @Test
  void startupRunsAndShutdownStopsAtOnceOrWhenTheLastSessionCloses() throws Exception
  {
    // This open session keeps a shutdown that does not force from finishing.
    ProviderSession s = p.createSession("t", null);
    // FALSE waits for sessions: the state stays stopping, and while it does new sessions and
    // doStartup are refused.
    p.shutdown(BBoolean.FALSE);
    await(() -> p.getState() == BProviderState.stopping);
    assertThrows(SysDefException.class, () -> p.createSession("u", null));
    assertThrows(SysDefException.class, p::doStartup);
    // Closing the last session ends the shutdown at once, so the state is stopped with no wait.
    s.close();
    assertSame(BProviderState.stopped, p.getState());

    p.startup();
    await(() -> p.getState() == BProviderState.running);
    s = p.createSession("t", null);
    // TRUE stops without waiting and closes the open session.
    p.shutdown(BBoolean.TRUE);
    await(() -> p.getState() == BProviderState.stopped);
    assertFalse(s.isOpen());
    // Restarted so the other tests find the provider running.
    p.startup();
    await(() -> p.getState() == BProviderState.running);
  }

  @Test
  void localRecordFollowsTheStationAndBumpsItsVersion() throws Exception
  {
    BProviderStation a = record("A");
    assertEquals(n.getFoxService().getPort(), a.getFoxPort());
    assertSame(BBooleanPropertyState.unlicensed, a.getFoxTunneling());
    BComponent job = Sys.getService(BJobService.TYPE);
    assertTrue(a.hasService(job.getType().getTypeSpec()));
    // Stopping the job service drops it from A's record and bumps the station version; the service
    // is started again at the end.
    job.stop();
    await(() -> !record("A").hasService(job.getType().getTypeSpec()));
    assertTrue(record("A").getStationVersion().newerThan(a.getStationVersion()));
    job.start();
  }

  @Test
  void purgeAndRoutesWalkEachStationOnceAndPurgeDeletesRecordsNotReachable() throws Exception
  {
    ProviderSession s = p.createSession("t", null);
    BProviderStation s1 = new BProviderStation("S1"), s2 = new BProviderStation("S2");
    s1.setSubordinates(BNameList.make("S2"));
    s1.setSupervisors(BNameList.make(new String[] { "A", "S2" }));
    // Each record lists the other as supervisor and subordinate, so any walk over these links has
    // to visit each station only once.
    s2.setSubordinates(BNameList.make("S1"));   // S1 and S2 are each other's subordinate: a cycle
    s2.setSupervisors(BNameList.make("S1"));
    for (BProviderStation x : new BProviderStation[] { s1, s2, new BProviderStation("P"), new BProviderStation("X") })
      s.insert(x);
    // The only route from A to S2 goes through S1 once and does not loop through the cycle.
    assertArrayEquals(new String[][] { { "A", "S1", "S2" } }, s.getRoutes(null, "S2"));
    s.close();
    // These refs make S1 and P reachable from A, and S2 is reachable through S1; X has no link, so
    // purge deletes it.
    n.getLocalStation().addRef("S1", BStationRole.subordinate);
    n.getLocalStation().addRef("P", BStationRole.supervisor);
    p.purge();
    await(() -> record("X") == null);
    HashSet<String> names = new HashSet<>();
    p.loadStationNames(names);
    assertEquals(Set.of("A", "S1", "S2", "P"), names);
  }

  @Test
  void bogSessionInsertsUpdatesAndDeletesFiringProviderEvents() throws Exception
  {
    List<String> events = new ArrayList<>();
    BComponent t = new BComponent();
    t.add("ev", new BProviderEvent());
    // The link copies each provider event into ev; the subscriber keeps only events whose text
    // names Y.
    t.linkTo(p, BSysDefProvider.providerEvent, t.getSlot("ev"));
    new Subscriber()
    {
      public void event(BComponentEvent e) { String s = t.get("ev").toString(); if (s.contains(" Y")) events.add(s); }
    }.subscribe(t);

    ProviderSession s = p.createSession("t", null);
    BProviderStation y = new BProviderStation("Y");
    y.resetVersions();
    s.insert(y);
    // Inserting the same name twice is refused.
    assertThrows(SysDefException.class, () -> s.insert(y));
    y.setFoxPort(5);
    y.updateStationVersion();
    // With false, STATION comes back and an event fires, but the stored fox port stays -1; the
    // two-argument call then writes it.
    assertEquals(STATION, s.update(y, ALL, false));
    assertEquals(-1, s.read("Y").getFoxPort());
    assertEquals(STATION, s.update(y, ALL));
    assertEquals(5, s.read("Y").getFoxPort());
    y.setSupervisors(BNameList.make("A"));
    y.updateNetworkVersion();
    // Only the network version was bumped, so an update limited to STATION changes nothing and
    // returns NONE, still firing an event with no bits.
    assertEquals(NONE, s.update(y, STATION));
    assertEquals(network, s.update(y, network));
    assertEquals(BNameList.make("A"), s.read("Y").getSupervisors());
    assertTrue(s.delete("Y"));
    // A second delete returns false but still fires a Deleted event, as the expected list shows.
    assertFalse(s.delete("Y"));
    // Updating a deleted record is refused.
    assertThrows(SysDefException.class, () -> s.update(y, ALL));
    s.close();
    assertEquals(List.of("Inserted: Y", "Updated: Y. Bits: { host services }", "Updated: Y. Bits: { host services }",
      "Updated: Y. Bits: { }", "Updated: Y. Bits: { network }", "Deleted: Y", "Deleted: Y"), events);
  }

  @Test
  void tunnellingActionsSetTheFoxServiceWhileTheRecordStaysUnlicensed()
  {
    BLocalSysDefStation l = n.getLocalStation();
    BFoxService fox = n.getFoxService();
    assertEquals(BBoolean.TRUE, l.getActionParameterDefault(BLocalSysDefStation.changeFoxTunneling));
    // The call throws, yet the Fox service ends with tunnelling enabled, while A's record stays
    // unlicensed.
    assertThrows(ActionInvokeException.class, () -> l.changeAllTunneling(BBoolean.TRUE));
    assertTrue(fox.getBoolean(BFoxService.tunnelingEnabled));
    l.changeOnlyTunnelKnownStations(BBoolean.TRUE);
    assertTrue(fox.getBoolean(BFoxService.onlyTunnelKnownStations));
    assertSame(BBooleanPropertyState.unlicensed, l.getFoxTunneling());
  }

  /**
   * Returns null when no record has that name; the session is closed even if read throws.
   */
  static BProviderStation record(String name)
  {
    ProviderSession s = p.createSession("t", null);
    try { return s.read(name); } finally { s.close(); }
  }
}

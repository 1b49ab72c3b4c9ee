/*
 * Starts A in this JVM and B in a child JVM; B's station for A connects back, so the SysDef on
 * both sides is in use. The tests run in order and build on each other: the first makes B a
 * subordinate of A and compares both providers' records, the second reads B's provider through A's
 * sysdef channel, and the third tries role changes that B refuses. rm, record and remote act on A;
 * the B class runs in the child and checks B's side.
 */
package com.tridium.nd.sysdef;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.sys.Sys;
import javax.baja.util.BNameList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** A (this JVM) makes B (a child JVM) its subordinate; then reads B's SysDef over Fox. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SysDefSyncTest
{
  /**
   * Shared by the ordered tests; b is closed in stop.
   */
  static ChildStation b;
  static BNiagaraNetwork n;
  static BNiagaraStation stationB;

  @BeforeAll
  static void start() throws Exception
  {
    n = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    // addTo puts B into A's network; engaging the connection opens it before B connects back.
    stationB = b.addTo(n, null);
    stationB.engageNoRetry("test");
    b.run("connectToA");
  }

  @AfterAll
  static void stop() { b.close(); }

  @Test
  @Order(1)
  void bBecomesSubordinateAndBothProvidersHoldTheOthersRecord() throws Exception
  {
    rm().setDesiredRole(BStationRole.subordinate);
    // Polled until A's record of B lists A as its supervisor.
    await(() -> record("B") != null && record("B").getSupervisors().contains("A"));
    assertSame(BStationRole.subordinate, stationB.getSysDef().getRole());
    assertEquals(BNameList.make("B"), n.getLocalStation().getSubordinates());
    // Checks from B's side that A is now its supervisor.
    b.run("supervisedByA");

    FoxProviderSession remote = remote();
    BProviderStation bInB = (BProviderStation)remote.getStation("B"), bInA = record("B");
    // Equal versions on both sides show that the records have synchronized.
    assertEquals(bInB.getStationVersion(), bInA.getStationVersion());
    assertEquals(bInB.getNetworkVersion(), bInA.getNetworkVersion());
    assertEquals(b.port, bInA.getFoxPort());
    BProviderStation aInB = (BProviderStation)remote.getStation("A");
    assertEquals(n.getLocalStation().getStationVersion(), aInB.getStationVersion());
    assertEquals(BNameList.make("B"), aInB.getSubordinates());
    remote.close();
  }

  @Test
  @Order(2)
  void remoteSessionReadsBsSysDefOverFox() throws Exception
  {
    FoxProviderSession remote = remote();
    BINiagaraStation bInB = remote.getStation("B");
    assertTrue(remote.getServices(bInB).size() > 0);
    assertEquals("A", remote.getSupervisors(bInB)[0].getStationName());
    assertEquals("B", remote.getSubordinates(remote.getStation("A"))[0].getStationName());
    assertArrayEquals(new String[][] { { "A", "B" } }, remote.getRoutes(null, "B"));
    assertNull(remote.getStation("X"));
    assertEquals(0, remote.getRoutes(null, "X").length);
    remote.close();
    // A closed session refuses further reads.
    assertThrows(SysDefException.class, () -> remote.getStation("B"));
    b.run("foxSessionToAHasItsCredentials");
  }

  @Test
  @Order(3)
  void roleChangesRefusedByB() throws Exception
  {
    rm().setDesiredRole(BStationRole.supervisor);
    // B refuses A becoming its subordinate and the error is prefixed with B's name; cancel keeps
    // subordinate as the desired role.
    await(() -> rm().getFaultCause().contains("[B]: Cannot change role of A from supervisor to subordinate"));
    rm().cancel();
    assertSame(BStationRole.subordinate, rm().getDesiredRole());

    b.run("disableSysDefOfA");
    rm().setDesiredRole(BStationRole.peer);
    // With SysDef for A disabled in B, any role change is refused with the state in braces, and
    // the actual role is still subordinate.
    await(() -> rm().getFaultCause().contains("[B]: SysDef extension not in a valid state to change roles: {disabled}"));
    assertSame(BStationRole.subordinate, rm().getActualRole());
    // Confirms in B that the refused changes left both roles as they were.
    b.run("supervisedByA");
  }

  static BRoleManager rm() { return stationB.getSysDef().getRoleManager(); }

  /**
   * Opens and closes a session for each read; returns null when A has no record of that name.
   */
  static BProviderStation record(String name)
  {
    ProviderSession s = n.getSysDefProvider().createSession("t", null);
    try { return s.read(name); } finally { s.close(); }
  }

  /** A session on B's provider through the sysdef channel of A's connection to B. */
  static FoxProviderSession remote()
  {
    // getChannel is overridden so the session reaches B's provider through the sysdef channel of
    // A's connection to B.
    return new FoxProviderSession(n, n.getSysDefProvider(), null)
    {
      protected BSysDefChannel getChannel() { return stationB.getSysDef().getSysDefChannel(); }
    };
  }

  public static class B
  {
    static BNiagaraNetwork n() { return (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE); }
    static BNiagaraStation a() { return (BNiagaraStation)n().getStation("A"); }

    /** Enables the station A made on connecting and connects back, which makes its SysDef operational. */
    public static void connectToA() throws Exception
    {
      // Uses admin, which SysDefSyncTest later checks in foxSessionToAHasItsCredentials; engaging
      // and disengaging opens the connection to A once.
      a().setEnabled(true);
      a().getClientConnection().setUsername("admin");
      a().engageNoRetry("test");
      a().disengage("test");
    }

    public static void supervisedByA() throws Exception
    {
      // B's station for A reports A as supervisor, and B's local and provider records agree.
      assertSame(BStationRole.supervisor, a().getSysDef().getRole());
      assertEquals(BNameList.make("A"), n().getLocalStation().getSupervisors());
      ProviderSession s = n().getSysDefProvider().createSession("t", null);
      assertEquals(BNameList.make("B"), s.read("A").getSubordinates());
      s.close();
    }

    public static void foxSessionToAHasItsCredentials() throws Exception
    {
      ProviderSession s = n().getSysDefProvider().createSession("t", null);
      // B's Fox session to A still carries the admin username set in connectToA.
      assertEquals("admin", s.getFoxSession(s.getStation("A")).getConnection().getUsername());
      s.close();
    }

    public static void disableSysDefOfA() { a().getSysDef().setEnabled(false); }
  }
}

/*
 * Runs station A in this JVM and station B in a child JVM, and checks in a fixed order how A's
 * network deals with B. B is refused while A is unlicensed and connects both ways once A is
 * licensed. The tests then cover a reset of all connections, B stopping and restarting, station
 * discovery and the rules for station names. The tests share static state, so each one relies on
 * what the earlier ones left behind. OnB holds the checks that run inside B.
 */
package com.tridium.nd;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.job.BJob;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.Nre;
import com.tridium.sys.StationMain;

/** Station A runs here, station B in a child JVM; A's network starts unlicensed (in fault). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StationConnectTest
{
  static BNiagaraNetwork net;
  static ChildStation child;
  static BNiagaraStation b;
  static int portA;

  @BeforeAll
  static void start() throws Exception
  {
    // A free multicast port keeps this run's discovery apart from other runs; ChildStation passes
    // the same property on to B.
    System.setProperty("fox.multicast.port", String.valueOf(ChildStation.freePort()));
    System.setProperty("station.home", Files.createTempDirectory("A").toString());
    net = StationMain.start("A", portA = ChildStation.freePort());
    child = ChildStation.start("B", OnB.class);
    // B is added before the licence is given, so the first test sees its connection refused.
    b = child.addTo(net, null);
  }

  @AfterAll
  static void stop() throws Exception { child.close(); }

  @Test @Order(1)
  void unlicensedNetworkDoesNotConnect() throws Exception
  {
    b.ping();
    // The network is still unlicensed, so the ping fails with a cause that says so.
    await(() -> b.getHealth().getLastFailCause().contains("unlicensed"));
    assertTrue(b.isDown());
    assertFalse(b.getClientConnection().isConnected());
    // No connection reached B, so B must not have an entry for A.
    child.run("noA");
  }

  @Test @Order(2)
  void connectAndPingBothSides() throws Exception
  {
    // Licensing the network lets the next ping connect.
    net.configOk();
    b.ping();
    await(() -> !b.getHostModel().isEmpty());
    assertTrue(b.getStatus().isOk());
    assertEquals(Sys.getBajaModule().getVendorVersion().toString(), b.getVersion());
    assertEquals(Nre.getHostModel(), b.getHostModel());
    assertFalse(b.getSysDef().getStatus().isFault());
    // Engaging holds A's client connection open, and with it the point extension's client worker.
    b.engageNoRetry("test");
    assertNotNull(b.getPoints().clientWorker);
    // B waits for its entry for A, which A's connection created, and then connects back, giving A
    // a server connection and a server worker.
    child.run("checkAAndConnectBack");
    await(() -> b.getServerConnection().isConnected() && b.getPoints().serverWorker != null);
    b.disengage("test");
    // Once "test" is released, A's client connection closes and clientClosed clears the worker.
    await(() -> !b.getClientConnection().isConnected() && b.getPoints().clientWorker == null);
  }

  @Test @Order(3)
  void resetAllConnectionsDropsThemAndPingBringsThemBack() throws Exception
  {
    b.engageNoRetry("test");
    // A Fox session that belongs to no station shows that the reset also drops unrelated server
    // connections.
    BFoxSession tool = BFoxSession.make(null, BHost.getHost("localhost"), portA, false);
    tool.connect();
    await(() -> net.getFoxService().getServerConnections().getChildComponents().length == 1);
    net.resetAllConnections();
    // the network's pings may reconnect at once: the causes tell of the reset
    await(() -> b.getClientConnection().getLastDisconnectCause().equals("Manual disconnect")
      && b.getServerConnection().getLastDisconnectCause().equals("Force disconnect")
      && !tool.isConnected() && net.getFoxService().getServerConnections().getChildComponents().length == 0);
    b.ping();
    await(() -> b.getClientConnection().isConnected() && b.getServerConnection().isConnected());
  }

  @Test @Order(4)
  void stopBGoesDownAndRestartComesBack() throws Exception
  {
    // Killing B's JVM makes the next ping fail, so the station goes down.
    child.close();
    b.ping();
    await(() -> b.isDown());
    // B restarts on its old port, so the same station entry reaches it again.
    child = ChildStation.start("B", OnB.class, child.port);
    b.ping();
    await(() -> b.getStatus().isOk() && b.getClientConnection().isConnected());
  }

  @Test @Order(5)
  void discoveryFindsBAndMyself() throws Exception
  {
    BJob job = (BJob)net.submitStationDiscoveryJob().get();
    await(() -> job.getJobState().isComplete());
    String log = Arrays.toString(job.log().getItems());
    // The log names B with its Fox port, names A as itself and counts both stations, while the job
    // makes only one child component.
    assertTrue(log.contains("Found: B (fox://") && log.contains(":" + child.port + ")"), log);
    assertTrue(log.contains("Myself: A (fox://"), log);
    assertTrue(log.contains("Discovered 2 stations"), log);
    assertEquals(1, job.getChildComponents().length);
  }

  @Test @Order(6)
  void stationMapKeepsEachNameOnce() throws Exception
  {
    // A repeats the local station's name, X appears both under the network and in folder f, and Y
    // sits two folders deep.
    BNiagaraStation self = new BNiagaraStation(), x = new BNiagaraStation(), x2 = new BNiagaraStation(), y = new BNiagaraStation();
    BNiagaraStationFolder f = new BNiagaraStationFolder(), f2 = new BNiagaraStationFolder();
    net.add("A", self);
    net.add("X", x);
    f.add("X", x2);
    f2.add("Y", y);
    f.add("f2", f2);
    net.add("f", f);
    await(() -> net.getStation("Y") == y);
    // A station named like the local station is faulted and left out of the map.
    assertEquals("Station name is same as this station", self.getFaultCause());
    assertNull(net.getStation("A"));
    assertSame(x, net.getStation("X"));
    assertFalse(x.getStatus().isFault());
    // The first X keeps the name; the X nested in the folder is faulted as a duplicate.
    assertEquals("Duplicate station name under NiagaraNework", x2.getFaultCause());
    // Y, two folders deep, is still found and is not faulted.
    assertFalse(y.getStatus().isFault());
  }

  /** Scripts run inside station B. */
  public static class OnB
  {
    static BNiagaraNetwork net() { return (BNiagaraNetwork)BOrd.make("slot:/Drivers/NiagaraNetwork").get(); }
    /**
     * B's entry for A; it is null until a connection from A creates it.
     */
    static BNiagaraStation a() { return (BNiagaraStation)net().getStation("A"); }

    public static void noA() { assertNull(a()); }

    /** A's connection made a disabled station A from A's hello; B connecting back checks its port. */
    public static void checkAAndConnectBack() throws Exception
    {
      // Waits until A's hello has created the entry and its server worker is running.
      await(() -> a() != null && a().getPoints().serverWorker != null);
      BNiagaraStation a = a();
      // An entry made from a hello starts disabled, with A's hostname as its address and plain
      // Fox.
      assertFalse(a.getEnabled());
      assertEquals(BOrd.make("ip:" + Sys.getLocalHost().getHostname()), a.getAddress());
      assertFalse(a.getClientConnection().getUseFoxs());
      assertTrue(a.getServerConnection().isConnected());
      // Once enabled, the "hold" interest opens B's client connection to A and keeps it open; on
      // A's side this is the server connection.
      a.setEnabled(true);
      a.engageNoRetry("hold");
      assertTrue(a.getStatus().isOk());
    }
  }
}

/*
 * Runs OnB's static methods inside child station B and checks station A's gateway to it. start
 * gives B a user "A" with all permissions and a Config component, then adds the station from
 * b.station("A") to A's network as "B" with virtuals enabled. The tests load virtuals by hand;
 * read, write and invoke through them; follow device status; and check slot info and version
 * limits. B, the network, the station and the one Subscriber are shared, so subscriptions stay
 * open across tests.
 */
package com.tridium.nd.virtual;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.control.BNumericWritable;
import javax.baja.control.util.BNumericOverride;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway.PartialSlotInfo;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.INiagaraVirtualCommsAdapter;

/** A browses B through its virtual gateway, driven from behind the (unlicensed) virtuals check. */
class NiagaraVirtualTest
{
  /** Runs in B. */
  public static class OnB
  {
    public static void setup()
    {
      BUser u = new BUser();
      ((BComponent)Sys.getService(BUserService.TYPE)).add("A", u);
      u.setPermissions(BPermissions.all);
      BComponent config = new BComponent();
      BNumericWritable temp = new BNumericWritable();
      config.add("Temp", temp);
      config.add("Setp", new BNumericWritable());
      config.add("Gain", BDouble.make(1));
      // Limit carries the operator flag, a units facet and a display name from displayNames;
      // slotInfoEncoding reads all three back.
      config.add("Limit", BDouble.make(5), Flags.OPERATOR, BFacets.make("units", BString.make("C")));
      // Secret, a$2fb and displayNames are the slots slotInfoEncoding expects not to see.
      config.add("Secret", BString.make("x"), Flags.HIDDEN);
      config.add("a$2fb", BString.make("y"));
      config.add("displayNames", BNameMap.make(BNameMap.NULL, "Limit", BFormat.make("Upper Limit")), Flags.HIDDEN);
      Sys.getStation().add("Config", config);
      temp.invoke(BNumericWritable.set, BDouble.make(21.5));
    }

    public static void setTemp30() { ((BComponent)BOrd.make("slot:/Config/Temp").get()).invoke(BNumericWritable.set, BDouble.make(30)); }

    public static void gainIs6() throws Exception
    {
      await(() -> BOrd.make("slot:/Config/Gain").get().equals(BDouble.make(6)));
    }
  }

  static ChildStation b;
  static BNiagaraNetwork net;
  static BNiagaraStation station;
  static final Subscriber watch = new Subscriber();

  @BeforeAll
  static void start() throws Exception
  {
    b = ChildStation.start("B", OnB.class);
    b.run("setup");
    net = ChildStation.startStationA();
    station = b.station("A");
    station.setVirtualsEnabled(true);
    net.add("B", station);
  }

  @AfterAll
  static void stop() { b.close(); }

  /** Loads the virtuals down the path as the gateway does once the licence check has passed. */
  static BNiagaraVirtualComponent load(String... names) throws Exception
  {
    BNiagaraVirtualComponent c = station.getVirtual().getRootVirtual();
    c.loadNiagaraVirtualSlots();
    // Each name must be a slot loaded by the step before. For example, load("Config", "Temp")
    // loads the root, then Config, then Temp, and returns Temp.
    for (String n : names) (c = (BNiagaraVirtualComponent)c.get(n)).loadNiagaraVirtualSlots();
    return c;
  }

  static double out(BComponent c) { return ((BStatusNumeric)c.get("out")).getValue(); }

  static Map<String, BSlotInfo> slots(String ord) throws Exception
  {
    // Asks B, through A's comms adapter, for the slot infos under that ord and keys them by slot
    // name. A duplicate name would make toMap throw.
    return Arrays.stream(comms().loadSlots(BOrd.make(ord), "test")).collect(Collectors.toMap(BSlotInfo::getSlotName, i -> i));
  }

  static INiagaraVirtualCommsAdapter comms() { return station.getVirtual().getCommsAdapter(); }

  @Test
  void browsesBConfigAndReadsTemp() throws Exception
  {
    // unlicensed, the gateway loads nothing on demand
    station.getVirtual().refresh();
    assertNull(station.getVirtual().getRootVirtual().loadSlots().get("Config"));

    BNiagaraVirtualComponent temp = load("Config", "Temp");
    assertEquals(21.5, out(temp));
    // The subscription keeps temp updated, so the change made in B reaches out without reloading.
    watch.subscribe(temp);
    b.run("setTemp30");
    await(() -> out(temp) == 30);
  }

  @Test
  void writesAndInvokesOnB() throws Exception
  {
    // A property set on the virtual Config is written through to B, where gainIs6 checks it.
    load("Config").set("Gain", BDouble.make(6));
    b.run("gainIs6");

    BNiagaraVirtualComponent setp = load("Config", "Setp");
    watch.subscribe(setp);
    // The override action's parameter default arrives as a BNumericOverride, so the parameter type
    // survives the trip from B.
    assertInstanceOf(BNumericOverride.class, setp.getActionParameterDefault(setp.getAction("override")));
    setp.invoke(setp.getAction("set"), BDouble.make(26));
    await(() -> out(setp) == 26);
  }

  @Test
  void statusReachesTheGateway() throws Exception
  {
    // calls[0] counts status changes and calls[1] counts client closes. It is an array so the
    // anonymous listener can change it.
    int[] calls = new int[2];
    station.getVirtual().addDeviceStatusListener(new BNiagaraVirtualDeviceExt.IDeviceStatusListener()
    {
      public void deviceStatusChanged() { calls[0]++; }
      public void clientClosed() { calls[1]++; }
    });
    BSlotInfo config = load("Config").getNiagaraVirtualCompInfo();
    // The connection is engaged without retry, then dropped by hand while engaged. The test waits
    // until the listener hears of the close, after which Config's info is stale.
    station.engageNoRetry("status");
    station.getClientConnection().manualDisconnect();
    station.disengage("status");
    await(() -> calls[1] > 0);
    assertTrue(config.getStatus().isStale());
    int changes = calls[0];
    // Disabling the station calls deviceStatusChanged exactly once, right away, and marks the info
    // disabled.
    station.setEnabled(false);
    assertEquals(changes + 1, calls[0]);
    assertTrue(config.getStatus().isDisabled());
    station.setEnabled(true);

    station.setVirtualsEnabled(false);
    assertEquals(0, station.getVirtual().getNiagaraVirtualComponents().length);
    station.setVirtualsEnabled(true);

    // The network's virtual policies list the one station, named "B", and share the network's
    // status.
    assertEquals("[B]", Arrays.toString(net.getVirtualPolicies().getStationNames()));
    assertEquals(net.getStatus(), net.getVirtualPolicies().getStatus());
  }

  @Test
  void slotInfoEncoding() throws Exception
  {
    // hidden slots, the display names and names with ord characters are left out
    Map<String, BSlotInfo> config = slots("slot:/Config");
    assertEquals("[Gain, Limit, Setp, Temp]", config.keySet().stream().sorted().toList().toString());
    BSlotInfo limit = config.get("Limit");
    assertEquals("baja:Double", limit.getTypeSpec());
    assertEquals(Flags.OPERATOR, limit.getSlotFlags());
    assertEquals(BString.make("C"), limit.getFacets().get("units"));
    // The display name comes from the displayNames map on Config, not from the slot name.
    assertEquals("Upper Limit", limit.getSlotDisplayName().format(null));
    assertEquals(BDouble.make(5), limit.getDefaultValue());
    assertEquals(BOrd.make("slot:/Config/Limit"), limit.getSlotOrd());
    assertFalse(limit.getIsFrozen());
    assertTrue(config.get("Temp").getIsComponent());
    assertEquals("control:NumericWritable", config.get("Temp").getTypeSpec());
    assertTrue(slots("slot:/Config/Temp").get("out").getIsFrozen());

    // several ords in one partial discovery; no default values
    PartialSlotInfo[] p = comms().loadPartial(BOrd.make("slot:/"),
      new BOrd[] { BOrd.make("virtual:/Config"), BOrd.make("virtual:/Nope"), BOrd.make("virtual:/Config/Limit") }, "test");
    // The virtual:/ ords come back as slot ords; virtual:/Nope finds nothing and is left out, so
    // there are two answers and p[1] is Limit.
    assertEquals("[slot:/Config, slot:/Config/Limit]", Arrays.toString(Arrays.stream(p).map(i -> i.slotOrd).toArray()));
    // loadSlots gave Limit a default value of 5, but partial discovery gives none.
    assertNull(p[1].info.getDefaultValue());

    // a gateway answers with the root of its virtual space
    BSlotInfo[] g = comms().loadSlots(BOrd.make("slot:/Drivers/NiagaraNetwork/A/virtual"), "test");
    assertEquals(1, g.length);
    assertEquals("virtual", g[0].getSlotName());
  }

  @Test
  void versionGates() throws Exception
  {
    // Engaged for the whole test and released in finally, together with restoring the real
    // version, so later tests see B as before.
    station.engageNoRetry("gates");
    String v = station.getVersion();
    try
    {
      // At 3.4, loading still works but property writes are refused, and the cause lands on
      // Config's info; partial discovery gives nothing.
      station.setVersion("3.4");
      BNiagaraVirtualComponent config = load("Config");
      config.set("Limit", BDouble.make(9));
      await(() -> config.getNiagaraVirtualCompInfo().getLastFailureCause().equals("Can only write Properties to Stations with version 3.5 and greater (B) Version: 3.4"));
      assertEquals(0, comms().loadPartial(BOrd.make("slot:/"), new BOrd[] { BOrd.make("virtual:/Config") }, "test").length);
      station.setVersion("3.3.9");
      Exception x = assertThrows(Exception.class, () -> config.loadNiagaraVirtualSlots());
      assertEquals("Remote Station version incorrect (must be 3.4 or greater) (A) ->B", x.getMessage());
      assertTrue(config.getNiagaraVirtualCompInfo().getStatus().isFault());
    }
    finally
    {
      station.setVersion(v);
      station.disengage("gates");
    }
  }
}

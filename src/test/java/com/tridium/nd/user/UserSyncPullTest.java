/*
 * Tests station A pulling B's network users, with B in a child JVM. A's users extension for B has
 * syncIn enabled with one-second delay and retry. B sets a ten-minute delay toward A and turns
 * syncOut on, so every change seen here comes from A pulling. Both tests share the static ext and
 * B's syncOut state; the second test turns syncOut back on before it ends.
 */
package com.tridium.nd.user;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** A pulls B's network users (A: syncIn on B, B: syncOut on A). */
class UserSyncPullTest
{
  static ChildStation b;
  static BNiagaraUserDeviceExt ext;

  @BeforeAll
  static void start() throws Exception
  {
    // The prototypes and the extension's timings are set before B is added to the network and
    // before B.setUp runs, so the first pull already sees them.
    BNiagaraNetwork net = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    BUserPrototypes protos = service().getUserPrototypes();
    protos.add("operator", new BUser());
    // The default prototype overrides permissions with operatorWrite; the useDefaultPrototype
    // strategy later gives dan exactly that value.
    overridePermissions(protos.getDefaultPrototype(), BPermissions.operatorWrite);
    BNiagaraStation st = b.station(null);
    ext = st.getUsers();
    ext.setSyncDelay(BRelTime.makeSeconds(1));
    ext.setSyncRetry(BRelTime.makeSeconds(1));
    ext.setSyncInEnabled(true);
    net.add("B", st);
    b.run("setUp");
  }

  @AfterAll
  static void stop() { b.close(); }

  static BUserService service() { return (BUserService)Sys.getService(BUserService.TYPE); }

  /**
   * ORs LOCAL_OVERRIDE into the permissions flags, keeping the flags already set, and then sets
   * the permissions.
   */
  static void overridePermissions(BUser proto, BPermissions p)
  {
    proto.setFlags(BUser.permissions, proto.getFlags(BUser.permissions) | BNiagaraUserDeviceExt.LOCAL_OVERRIDE);
    proto.setPermissions(p);
  }

  @Test
  void aPullsUnderBothStrategiesAndFollowsPrototypeEventsAndRemovals() throws Exception
  {
    // prototypeRequired: ann's prototype is known here, dan's is not
    await(() -> service().get("ann") != null);
    BUser ann = (BUser)service().get("ann");
    // The operator prototype has no override yet, so ann keeps the all permissions B gave her.
    assertEquals(BPermissions.all, ann.getPermissions());
    assertEquals(BOrd.make("slot:/Drivers/NiagaraNetwork/B"), ((BUserSyncExt)ann.get("syncExt")).getSourceStation());
    await(() -> !ext.getSyncRequired());
    // dan's guest prototype does not exist on A, and carl is not a network user, so neither is
    // pulled.
    assertNull(service().get("dan"));
    assertNull(service().get("carl"));

    ext.setSyncStrategy(BUserSyncStrategy.useDefaultPrototype);
    await(() -> service().get("dan") != null);
    // Under useDefaultPrototype, dan takes the default prototype's overridden operatorWrite.
    assertEquals(BPermissions.operatorWrite, ((BUser)service().get("dan")).getPermissions());
    await(() -> !ext.getSyncRequired());   // the strategy's sync has ended

    // a prototype edit here brings ann again, merged with it
    overridePermissions((BUser)service().getUserPrototypes().get("operator"), BPermissions.adminWrite);
    // Overriding the operator prototype's permissions makes ann show adminWrite, with no explicit
    // sync call.
    await(() -> BPermissions.adminWrite.equals(((BUser)service().get("ann")).getPermissions()));

    b.run("removeDan");
    // After B removes dan, a sync removes dan on A too.
    ext.sync();
    await(() -> service().get("dan") == null);
  }

  @Test
  void bRefusesWhileItsSyncOutIsOffAndARetries() throws Exception
  {
    b.run("syncOutOff");
    ext.sync();
    // While B's syncOut is off, A's sync faults with the cause checked next, and the last attempt
    // is newer than the last success.
    await(() -> ext.getStatus().isFault());
    assertEquals("syncIn is disabled.", ext.getFaultCause());
    BAbsTime success = ext.getLastSyncSuccess();
    assertTrue(ext.getLastSyncAttempt().getMillis() > success.getMillis());
    b.run("syncOutOn");
    // The fault clears through the one-second retry alone, with no further sync call, and a newer
    // success is recorded.
    await(() -> !ext.getStatus().isFault());
    assertTrue(ext.getLastSyncSuccess().getMillis() > success.getMillis());
  }

  public static class B
  {
    /**
     * B's users extension for station A, looked up by slot path inside B's JVM.
     */
    static BNiagaraUserDeviceExt ext() { return ((BNiagaraStation)BOrd.make("slot:/Drivers/NiagaraNetwork/A").get()).getUsers(); }

    public static void setUp() throws Exception
    {
      BNiagaraNetwork net = (BNiagaraNetwork)BOrd.make("slot:/Drivers/NiagaraNetwork").get();
      // A appears in B's network only after A has connected, so the test waits for it.
      await(() -> net.getStation("A") != null);
      BNiagaraStation a = (BNiagaraStation)net.getStation("A");
      a.getUsers().setSyncDelay(BRelTime.makeMinutes(10));   // B never pushes here
      // Every user gets all permissions; only the prototype name and the network flag differ
      // between them.
      service().add("ann", UserSyncPushTest.B.user("operator", true));
      service().add("dan", UserSyncPushTest.B.user("guest", true));
      service().add("carl", UserSyncPushTest.B.user("operator", false));
      syncOutOn();
    }

    public static void syncOutOn() { ext().setSyncOutEnabled(true); }
    public static void syncOutOff() { ext().setSyncOutEnabled(false); }
    public static void removeDan() { service().remove("dan"); }
  }
}

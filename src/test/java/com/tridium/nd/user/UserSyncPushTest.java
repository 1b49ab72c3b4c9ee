/*
 * Tests station B pushing its network users to A, with B in a child JVM. A gives its extension for
 * B a ten-minute delay so A does not pull during the test, and turns syncIn on. B then runs setUp
 * to enable syncOut toward A with a one-second delay. The two tests share the static ext and A's
 * syncIn state; the second test turns syncIn back on before it ends.
 */
package com.tridium.nd.user;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;

/** B pushes its network users to A (B: syncOut on A, A: syncIn on B). */
class UserSyncPushTest
{
  static ChildStation b;
  static BNiagaraUserDeviceExt ext;

  @BeforeAll
  static void start() throws Exception
  {
    // The prototypes are added before B.setUp runs, so the first push finds them.
    BNiagaraNetwork net = ChildStation.startStationA();
    b = ChildStation.start("B", B.class);
    BNiagaraStation st = b.station(null);
    ext = st.getUsers();
    ext.setSyncDelay(BRelTime.makeMinutes(10));   // A never pulls here
    ext.setSyncInEnabled(true);
    net.add("B", st);
    BUser op = new BUser();
    op.setPermissions(BPermissions.operatorWrite);
    service().getUserPrototypes().add("operator", op);
    // Adds LOCAL_OVERRIDE to the operator prototype's permissions after it was added, so users on
    // the operator prototype take operatorWrite.
    op.setFlags(BUser.permissions, op.getFlags(BUser.permissions) | BNiagaraUserDeviceExt.LOCAL_OVERRIDE);
    service().getUserPrototypes().add("admin", new BUser());
    b.run("setUp");
  }

  @AfterAll
  static void stop() { b.close(); }

  static BUserService service() { return (BUserService)Sys.getService(BUserService.TYPE); }

  @Test
  void networkUsersReachAReadOnlyAndFollowChangesAndRemovals() throws Exception
  {
    await(() -> service().get("ann") != null && service().get("bob") != null);
    BUser ann = (BUser)service().get("ann"), bob = (BUser)service().get("bob");
    // carl is not a network user, so he is not pushed.
    assertNull(service().get("carl"));
    assertEquals(BPermissions.operatorWrite, ann.getPermissions());
    // ann takes the operator prototype's overridden permissions, while bob keeps B's value because
    // the admin prototype does not override.
    assertEquals(BPermissions.all, bob.getPermissions());
    // Pushed users are read-only on A, both as slots of the service and in their permissions.
    assertTrue(Flags.isReadonly(service(), ann.getPropertyInParent()));
    assertTrue(Flags.isReadonly(ann, BUser.permissions));
    assertEquals(BOrd.make("slot:/Drivers/NiagaraNetwork/B"), ((BUserSyncExt)ann.get("syncExt")).getSourceStation());

    b.run("change");
    // bob's new permissions and ann's removal on B both reach A through later pushes.
    await(() -> BPermissions.none.equals(((BUser)service().get("bob")).getPermissions()));
    await(() -> service().get("ann") == null);
  }

  @Test
  void aRefusesWhileItsSyncInIsOffAndBRetries() throws Exception
  {
    // B's sync is refused while A's syncIn is off; once it is back on, B's one-second retry has to
    // succeed on its own.
    ext.setSyncInEnabled(false);
    b.run("refused");
    ext.setSyncInEnabled(true);
    b.run("recovered");
  }

  public static class B
  {
    public static void setUp() throws Exception
    {
      BNiagaraNetwork net = (BNiagaraNetwork)BOrd.make("slot:/Drivers/NiagaraNetwork").get();
      await(() -> net.getStation("A") != null);
      // Before adding users it sets a one-second delay and syncOut, then enables A, so pushes
      // start once the users exist.
      BNiagaraStation a = (BNiagaraStation)net.getStation("A");
      BNiagaraUserDeviceExt ext = a.getUsers();
      ext.setSyncDelay(BRelTime.makeSeconds(1));
      ext.setSyncOutEnabled(true);
      a.setEnabled(true);
      service().add("carl", user("admin", false));
      service().add("ann", user("operator", true));
      service().add("bob", user("admin", true));
    }

    static BNiagaraUserDeviceExt ext() { return ((BNiagaraStation)BOrd.make("slot:/Drivers/NiagaraNetwork/A").get()).getUsers(); }

    public static void refused() throws Exception
    {
      BNiagaraUserDeviceExt ext = ext();
      ext.setSyncRetry(BRelTime.makeSeconds(1));
      ext.sync();
      await(() -> ext.getStatus().isFault());
      assertEquals("syncOut is disabled.", ext.getFaultCause());
      // The failed attempt is newer than the last success.
      assertTrue(ext.getLastSyncAttempt().getMillis() > ext.getLastSyncSuccess().getMillis());
    }

    public static void recovered() throws Exception
    {
      BNiagaraUserDeviceExt ext = ext();
      await(() -> !ext.getStatus().isFault());
      assertEquals("", ext.getFaultCause());
      // After recovery the last attempt is no newer than the last success.
      assertFalse(ext.getLastSyncAttempt().getMillis() > ext.getLastSyncSuccess().getMillis());
    }

    /**
     * Every user gets all permissions, so the prototype on A decides what a pushed user ends up
     * with.
     */
    static BUser user(String proto, boolean network)
    {
      BUser u = new BUser();
      u.setPrototypeName(proto);
      u.setNetworkUser(network);
      u.setPermissions(BPermissions.all);
      return u;
    }

    public static void change() throws Exception
    {
      // Waits for the first push to end, so that the changes made next are sent in a later push.
      await(() -> !ext().getSyncRequired());   // the first push has ended
      ((BUser)service().get("bob")).setPermissions(BPermissions.none);
      service().remove("ann");
    }
  }
}

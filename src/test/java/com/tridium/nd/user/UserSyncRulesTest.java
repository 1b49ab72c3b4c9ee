/*
 * Starts station A once with "operator" and "admin" user prototypes, then checks
 * BNiagaraUserDeviceExt against its user service. Given remote user statuses, getOutOfSync removes
 * local network users that no longer fit and returns those to fetch. checkConfig turns the syncIn
 * and syncOut switches into a status.
 */
package com.tridium.nd.user;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.nd.ChildStation;
import com.tridium.sys.StationMain;

class UserSyncRulesTest
{
  static BUserService service;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("A").toString());
    StationMain.start("A", ChildStation.freePort());
    service = (BUserService)Sys.getService(BUserService.TYPE);
    // No "guest" prototype is added, so remote users that name it have no local prototype.
    service.getUserPrototypes().add("operator", new BUser());
    service.getUserPrototypes().add("admin", new BUser());
  }

  static BUser add(String name, boolean network)
  {
    BUser u = new BUser();
    u.setPrototypeName("operator");
    u.setNetworkUser(network);
    service.add(name, u);
    // This is set after the user joins the service, to the operator prototype's version. The test
    // shows that a user whose value differs (stale) is listed for fetching.
    u.setPrototypeVersion(((BUser)service.getUserPrototypes().get("operator")).getVersion());
    return u;
  }

  static String[] names(UserStatus[] s) { return Arrays.stream(s).map(UserStatus::getUserName).sorted().toArray(String[]::new); }

  @Test
  void getOutOfSyncRemovesStaleUsersAndListsThoseToFetch()
  {
    BNiagaraUserDeviceExt ext = new BNiagaraUserDeviceExt();
    UserSyncException e = assertThrows(UserSyncException.class, () -> ext.getOutOfSync(new UserStatus[0]));
    assertEquals("User synchronization is disabled. (syncIn)", e.getMessage());
    ext.setSyncInEnabled(true);

    BUser same = add("same", true), newer = add("newer", true), stale = add("stale", true);
    add("gone", true); add("local", false); add("ghost", true); add("moved", true);
    stale.setPrototypeVersion("old");
    UserStatus[] remote = {
      new UserStatus("same", "operator", same.getVersion()),
      new UserStatus("newer", "operator", "v2"),
      new UserStatus("stale", "operator", stale.getVersion()),
      new UserStatus("ghost", "guest", "v1"),
      new UserStatus("moved", "admin", "v1"),
      new UserStatus("fresh", "admin", "v1"),
      new UserStatus("stranger", "guest", "v1") };
    // Traced: fresh is missing here, moved changed prototype, newer has another version and stale
    // has an old prototype version. same matches, and ghost and stranger name the missing guest
    // prototype.
    assertArrayEquals(new String[] { "fresh", "moved", "newer", "stale" }, names(ext.getOutOfSync(remote)));
    // gone is removed because it was not sent, ghost because there is no guest prototype, and
    // moved as well. local is kept since it is not a network user.
    for (String n : new String[] { "gone", "ghost", "moved" }) assertNull(service.get(n), n);
    assertNotNull(service.get("local"));

    ext.setSyncStrategy(BUserSyncStrategy.useDefaultPrototype);
    // With the default-prototype strategy, a user whose prototype is missing here is fetched.
    assertArrayEquals(new String[] { "stranger" }, names(ext.getOutOfSync(new UserStatus[] { remote[6] })));
  }

  @Test
  void checkConfigSetsTheStatusFromTheDirections()
  {
    BNiagaraUserDeviceExt ext = new BNiagaraUserDeviceExt();
    ext.checkConfig();
    assertTrue(ext.getStatus().isDisabled());
    ext.setSyncInEnabled(true);
    ext.setSyncOutEnabled(true);
    ext.checkConfig();
    assertTrue(ext.getStatus().isFault());
    assertEquals("syncIn and syncOut cannot be enabled for the same station.", ext.getFaultCause());
    ext.setSyncInEnabled(false);
    ext.checkConfig();
    assertTrue(ext.getStatus().isOk());
    assertEquals("", ext.getFaultCause());
  }
}

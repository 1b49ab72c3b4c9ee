/*
 * Tests the system-definition network view and the change-provider wizard on station A, run as
 * this JVM with B as a subordinate in a child JVM. Setup order matters: A gets an admin user, B
 * starts from this same class so it can run connectToA and viewOnB, and then B's desired role is
 * set to subordinate. The tests are ordered: view runs first, while the original provider is still
 * installed, and changeProvider then replaces it. Dialog answers and the shell's hyperlinks are
 * global lists, so indexes such as shown.get(0) and opened.get(1) rely on that order.
 */
package com.tridium.nd.ui.sysdef;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.baja.nd.BStationRole;
import javax.baja.security.BPermissions;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.ui.wizard.BWizard;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nd.sysdef.BBogProvider;
import com.tridium.nd.sysdef.BProviderState;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.workbench.shell.BNiagaraWbShell;

/** A (this JVM, the tool's user admin) with B (a child JVM) as its subordinate, as in SysDefSyncTest. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BSysDefNetworkTest
{
  /**
   * Child station B, shared by both ordered tests.
   */
  static ChildStation b;
  /**
   * A's network, started in this JVM.
   */
  static BNiagaraNetwork n;

  /**
   * A provider type registered through Sys.loadType with no behaviour of its own; the wizard
   * offers it as the only choice in its first run.
   */
  public static class BOtherProvider
    extends BBogProvider
  {
    public static final Type TYPE = Sys.loadType(BOtherProvider.class);
    public Type getType() { return TYPE; }
  }

  /** A provider whose start ends in an unrecoverable error. */
  public static class BFailingProvider
    extends BBogProvider
  {
    /**
     * Sets the fault cause before moving to unrecoverableError, so the wizard's log can show both
     * in its "Start failed" line.
     */
    public void doStartup() { setFaultCause("no database"); setState(BProviderState.unrecoverableError); }
    public static final Type TYPE = Sys.loadType(BFailingProvider.class);
    public Type getType() { return TYPE; }
  }

  @BeforeAll
  static void start() throws Exception
  {
    n = ChildStation.startStationA();
    BUser admin = new BUser();
    admin.setPermissions(BPermissions.all);
    Sys.getService(BUserService.TYPE).add("admin", admin);
    BNiagaraWbShell.INSTANCE.credentials = new BUsernameAndPassword("admin", "");
    // The class passed is this one, so B's JVM can run its public static connectToA and viewOnB
    // methods.
    b = ChildStation.start("B", BSysDefNetworkTest.class);
    BNiagaraStation sb = b.addTo(n, null);
    // A engages B once before B runs connectToA; afterwards B's desired role is set and the test
    // waits until A lists B as a subordinate.
    sb.engageNoRetry("test");
    b.run("connectToA");
    sb.getSysDef().getRoleManager().setDesiredRole(BStationRole.subordinate);
    await(() -> n.getLocalStation().getSubordinates().contains("B"));
  }

  @AfterAll
  static void stop() { b.close(); }

  /**
   * Runs in B's JVM. It enables A in B's network, then engages and disengages once so that a
   * connection from B to A is made.
   */
  public static void connectToA() throws Exception
  {
    BNiagaraStation a = (BNiagaraStation)((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getStation("A");
    a.setEnabled(true);
    a.engageNoRetry("test");
    a.disengage("test");
  }

  /** On B: its supervisor A is a root that does not expand, then B. */
  public static void viewOnB()
  {
    BSysDefNetwork v = new BSysDefNetwork();
    v.loadValue(Sys.getService(BNiagaraNetwork.TYPE), null);
    // Seen from B there are two roots: the supervisor A, which has no children, and then B itself.
    assertEquals(2, v.model.getRootCount());
    assertTrue(v.model.getRoot(0).getText().startsWith("A "));
    assertFalse(v.model.getRoot(0).hasChildren());
    assertTrue(v.model.getRoot(1).getText().startsWith("B "));
  }

  /**
   * Builds the controller's popup for node and returns menu item i as a Command; item 5 is used as
   * connect and item 1 as the tunnelling action.
   */
  static Command popup(BSysDefNetwork v, TreeNode node, int i) { return (Command)v.new Controller().makePopup(new TreeSubject(node)).items.get(i); }

  /** A's view: A expands to B with its states and services; B is reached only by a Fox tunnel
   * (never licensed), A directly: connect opens it, a tunnelling action runs on A over it. */
  @Test
  @Order(1)
  void view() throws Exception
  {
    b.run("viewOnB");
    BSysDefNetwork v = new BSysDefNetwork();
    v.loadValue(n, null);
    assertEquals(1, v.model.getRootCount());
    TreeNode a = v.model.getRoot(0), nb = a.getChild(0);
    assertEquals(1, a.getChildCount());
    // The row text shows B's Fox and HTTP tunnel states, both unlicensed.
    assertEquals("B    -    foxTunnel: unlicensed, httpTunnel: unlicensed", nb.getText());
    v.tree.select(nb);
    // Services load in the background after selection, so the test polls until the pane has text.
    await(() -> !v.stationServices.getText().isEmpty());
    assertTrue(v.stationServices.getText().contains("NiagaraFoxService;"), v.stationServices.getText());

    // Connect on B fails because B can only be reached through a Fox tunnel, which is unlicensed;
    // the error goes to a dialog.
    popup(v, nb, 5).invoke();
    assertTrue(BDialog.shown.get(0).matches("Cannot connect to station B at .*Fox tunneling is not licensed"), BDialog.shown.get(0));
    v.tree.select(a);
    popup(v, a, 5).invoke();
    // Connect on A opens no new dialog; it opens a hyperlink to A's own Fox port instead.
    assertEquals(1, BDialog.shown.size());
    assertTrue(BNiagaraWbShell.INSTANCE.hyperlinks.get(0).toString().endsWith("|fox:" + n.getFoxService().getPort() + "|station:|slot:/"));
    popup(v, a, 1).invoke();
    // The tunnelling action sets tunnelingEnabled on A's Fox service.
    assertTrue(n.getFoxService().getBoolean(n.getFoxService().getProperty("tunnelingEnabled")));
    v.deactivated();
  }

  /**
   * Digs the log pane out of the wizard's content and returns its text.
   */
  static String log(ChangeProviderWizard w)
  {
    BEdgePane details = (BEdgePane)((BComponent)((BEdgePane)w.getContent()).getCenter()).get("content");
    return ((BTextOutputPane)details.getCenter()).getText();
  }

  /** Cancel right after Finish stops the run after the shutdown; a full run installs the other
   * provider, asks the subordinate B to sync and starts it; a provider that cannot start fails the run. */
  @Test
  @Order(2)
  void changeProvider() throws Exception
  {
    BSysDefProvider old = n.getSysDefProvider();
    // Reading TYPE loads the class, so the registry offers this provider from here on.
    Type other = BOtherProvider.TYPE;   // known to the registry from here on
    // Item 1 of the provider menu for n is used as the install command.
    Command install = ((BActionMenuItem)BSysDefProviderMenuAgent.INSTANCE.makeMenu(new BWidget(), n, null).items.get(1)).command;
    BDialog.answers.add(BDialog.OK);
    install.invoke();
    ChangeProviderWizard w = (ChangeProviderWizard)BWizard.opened.get(0);
    assertEquals(List.of(other.getDisplayName(null)), w.providerList.items);
    BEdgePane buttons = (BEdgePane)((BEdgePane)w.getContent()).getBottom();
    ((BButton)((BComponent)((BComponent)buttons.getCenter()).get("content")).getChildComponents()[0]).command.invoke();
    // The cancel button becomes enabled again when a run has ended, so it marks the end of the
    // run.
    await(() -> w.getWizard().getCancelButton().enabled);
    assertTrue(log(w).endsWith("Canceled\n"), log(w));
    assertSame(old, n.getSysDefProvider());
    // After the cancelled run the old provider is still installed but stopped.
    assertTrue(old.getState().isStopped());

    // Restarts the old provider so the next run begins from a running one.
    old.startup();
    await(() -> old.getState().isRunning());
    BDialog.answers.add(BDialog.OK);
    install.invoke();
    ChangeProviderWizard fullRun = (ChangeProviderWizard)BWizard.opened.get(1);
    await(() -> fullRun.getWizard().getCancelButton().enabled);
    // A full run syncs the subordinate B before it finishes.
    assertTrue(log(fullRun).contains("Sync'ing: B [subordinate]"), log(fullRun));
    assertTrue(log(fullRun).endsWith("Finished\n"), log(fullRun));
    assertTrue(n.getSysDefProvider() instanceof BOtherProvider);
    assertTrue(n.getSysDefProvider().getState().isRunning());

    // Selects the failing provider by display name in a new wizard opened directly, not through
    // the menu.
    String failing = BFailingProvider.TYPE.getDisplayName(null);
    ChangeProviderWizard failRun = new ChangeProviderWizard(new BWidget(), n);
    failRun.providerList.setSelectedIndex(failRun.providerList.items.indexOf(failing));
    BDialog.answers.add(BDialog.OK);
    BWizard.open(new BWidget(), failRun);
    await(() -> failRun.getWizard().getCancelButton().enabled);
    assertTrue(log(failRun).contains("Start failed: [unrecoverableError] no database"), log(failRun));
    // A provider that fails to start ends the run without a Finished line.
    assertFalse(log(failRun).contains("Finished"), log(failRun));
  }
}

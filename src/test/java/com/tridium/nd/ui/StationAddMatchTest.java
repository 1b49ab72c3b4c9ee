/*
 * Tests BStationManager on a NiagaraNetwork that runs in this JVM with no child station. It checks
 * how the learn side finds an existing station and how Match and Add copy a learned row's address,
 * port and scheme, depending on whether host name or host address is chosen. It also checks which
 * agent the network and its station folders list first. Learned rows are built by hand, so no
 * discovery runs.
 */
package com.tridium.nd.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.ui.BDialog;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.jupiter.api.Test;

import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.BNiagaraStationFolder;
import com.tridium.nd.ChildStation;
import com.tridium.sys.StationMain;

class StationAddMatchTest
{
  static BLearnStation learned(String name, String scheme)
  {
    BLearnStation l = new BLearnStation();
    l.set(BLearnStation.stationName, BString.make(name));
    l.set(BLearnStation.hostName, BString.make("host" + name));
    l.set(BLearnStation.hostAddress, BString.make("10.0.0." + name.length()));
    l.set(BLearnStation.scheme, BString.make(scheme));
    l.set(BLearnStation.foxPort, BInteger.make(4911));
    return l;
  }

  /** Existing is by exact name; Match sets the cells on the selected station; Add makes a new one;
   * the network and its station folders list the station manager first. */
  @Test
  void addAndMatchRules() throws Exception
  {
    // Points station.home at a fresh temporary directory before A starts in this JVM.
    System.setProperty("station.home", Files.createTempDirectory("A").toString());
    BNiagaraNetwork network = StationMain.start("A", ChildStation.freePort());
    BNiagaraStation b = new BNiagaraStation();
    network.add("B", b);
    BStationManager m = new BStationManager();
    m.loadValue(network, null);
    MgrLearn learn = m.getLearn();
    MgrController c = m.getController();
    BLearnStation lb = learned("B", "FOXS"), lc = learned("Cc", "fox");
    // Existing is found by exact station name: "B" finds b, while "b" finds nothing.
    assertSame(b, learn.getExisting(lb));
    assertNull(learn.getExisting(learned("b", "fox")));

    m.useHostName.invoke();
    // A manager created afterwards also shows useHostName as selected, so the choice is not held
    // only by the manager m.
    assertTrue(new BStationManager().useHostName.isSelected());
    learn.getTable().setSelection(new Object[] { lb });
    m.getModel().getTable().setSelection(new BComponent[] { b });
    BDialog.answers.add(BDialog.OK);
    c.match.invoke();
    // With host name chosen, Match builds the address from hostName ("hostB"). The FOXS scheme
    // turns on useFoxs.
    assertEquals("ip:hostB", b.getAddress().toString());
    assertEquals(4911, b.getClientConnection().getPort());
    assertTrue(b.getClientConnection().getUseFoxs());
    // Match updates b in place and adds no device.
    assertEquals(1, network.getDevices().length);

    m.useHostAddress.invoke();
    learn.getTable().setSelection(new Object[] { lc });
    // With no answer queued, Add creates nothing, as the next assertion checks; the second invoke
    // has an OK queued.
    c.add.invoke();
    assertNull(network.get("Cc"));
    BDialog.answers.add(BDialog.OK);
    c.add.invoke();
    BNiagaraStation added = (BNiagaraStation)network.get("Cc");
    // With host address chosen, the address is "10.0.0." plus "Cc".length(), which is 2. The plain
    // "fox" scheme leaves useFoxs off.
    assertEquals("ip:10.0.0.2", added.getAddress().toString());
    assertFalse(added.getClientConnection().getUseFoxs());

    BNiagaraStationFolder folder = new BNiagaraStationFolder();
    network.add("F", folder);
    // The station manager is agent 0 for both the network and a station folder added under it.
    assertEquals("niagaraDriver:StationManager", network.getAgents().getId(0));
    assertEquals("niagaraDriver:StationManager", folder.getAgents().getId(0));
  }
}

/*
 * Drives A's station manager against child station B: discovery finds B, the add command makes a
 * BNiagaraStation from the discovered address and port, the learn table then maps the discovery to
 * that station, and the popup's open command connects a Fox session and hyperlinks the shell to
 * it. An OK queued in BDialog.answers answers the dialog the add command opens.
 */
package com.tridium.nd.ui;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.jupiter.api.Test;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.workbench.shell.BNiagaraWbShell;

class BStationManagerTest
{
  /** A's station manager discovers B, adds it, sees it as existing, and opens a session to it. */
  @Test
  void discoverAddOpen() throws Exception
  {
    BNiagaraNetwork network = ChildStation.startStationA();
    try (ChildStation b = ChildStation.start("B", BStationManagerTest.class))
    {
      BStationManager m = new BStationManager();
      m.loadValue(network, null);
      MgrLearn learn = m.getLearn();
      m.getController().discover.invoke();
      // Discovery runs in the background, and the roots stay null until it is done.
      await(() -> learn.getRoots() != null);
      BLearnStation found = null;
      for (Object r : learn.getRoots()) if (((BLearnStation)r).getStationName().equals("B")) found = (BLearnStation)r;
      assertEquals(b.port, found.getFoxPort());
      // Nothing has been added yet, so the discovery has no existing component.
      assertNull(learn.getExisting(found));

      learn.getTable().setSelection(new Object[] { found });
      BDialog.answers.add(BDialog.OK);
      m.getController().add.invoke();
      BNiagaraStation s = (BNiagaraStation)network.get("B");
      // The new station takes the discovered host as an ip address and B's port, with foxs off.
      assertEquals("ip:" + found.getHostAddress(), s.getAddress().toString());
      assertEquals(b.port, s.getClientConnection().getPort());
      assertFalse(s.getClientConnection().getUseFoxs());
      assertSame(s, learn.getExisting(found));
      // Only B is in the network's model.
      assertArrayEquals(new Object[] { s }, m.getModel().getRows());

      // The second popup item is the open-station command.
      BMenu menu = m.getController().makePopup(learn.getTable(), new TreeTableSubject(new Object[] { found }), new BMenu());
      ((BStationManager.OpenStationCommand)menu.items.get(1)).invoke();
      // The newest session is taken to be the one the command opened.
      BFoxSession session = BFoxSession.list()[BFoxSession.list().length - 1];
      assertTrue(session.isConnected());
      assertEquals("B", session.getStationName());
      // Opening the station hyperlinks the shell to the session's nav ORD.
      assertEquals(session.getNavOrd(), BNiagaraWbShell.INSTANCE.hyperlinks.get(0));
    }
  }
}

package com.tridium.nd.ui;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.ui.Command;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.workbench.mgr.MgrColumn;

import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.BNiagaraStationFolder;
import com.tridium.nd.ChildStation;
import com.tridium.nd.user.BNiagaraUserDeviceExt;
import com.tridium.nd.user.BUserSyncStrategy;

public class BUserSyncManagerTest
{
  /** On B: A (made when A connected) may sync out, never by itself; ann is a network user. */
  public static void setUp() throws Exception
  {
    BNiagaraNetwork net = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    await(() -> net.getStation("A") != null);
    BNiagaraUserDeviceExt ext = ((BNiagaraStation)net.getStation("A")).getUsers();
    ext.setSyncDelay(BRelTime.makeMinutes(10));
    ext.setSyncOutEnabled(true);
    BUser ann = new BUser();
    ann.setNetworkUser(true);
    Sys.getService(BUserService.TYPE).add("ann", ann);
  }

  /** The manager on A's network lists the user exts of every station, a folder's too, with their
   * parent station; its sync command pulls B's users. */
  @Test
  void listsAndSyncs() throws Exception
  {
    BNiagaraNetwork network = ChildStation.startStationA();
    try (ChildStation b = ChildStation.start("B", BUserSyncManagerTest.class))
    {
      BNiagaraStation sb = b.station(null), sc = new BNiagaraStation();
      BNiagaraUserDeviceExt ext = sb.getUsers();
      ext.setSyncDelay(BRelTime.makeMinutes(10));
      ext.setSyncInEnabled(true);
      ext.setSyncStrategy(BUserSyncStrategy.useDefaultPrototype);
      network.add("B", sb);
      sc.setEnabled(false);
      BNiagaraStationFolder f = new BNiagaraStationFolder();
      f.add("C", sc);
      network.add("F", f);
      b.run("setUp");

      BUserSyncManager m = new BUserSyncManager();
      m.loadValue(network, null);
      assertArrayEquals(new BComponent[] { ext, sc.getUsers() }, m.getModel().getRows());
      MgrColumn[] cols = m.getModel().getColumns();
      assertEquals("C", cols[1].get(sc.getUsers()));
      assertEquals(BBoolean.TRUE, cols[3].get(ext));
      Command sync = (Command)m.getController().getCommands()[1];
      m.getModel().getTable().setSelection(new BComponent[0]);
      assertFalse(sync.isEnabled());
      m.getModel().getTable().setSelection(new BComponent[] { ext });
      assertTrue(sync.isEnabled());
      sync.invoke();
      await(() -> Sys.getService(BUserService.TYPE).get("ann") != null);
    }
  }

  /** After the station manager on A's network is left, the user sync manager loads on that network. */
  @Test
  void loadsWhereStationManagerWasLeft() throws Exception
  {
    BNiagaraNetwork network = ChildStation.startStationA();
    BStationManager s = new BStationManager();
    s.loadValue(network, null);
    s.deactivated();
    new BUserSyncManager().loadValue(network, null);
  }
}

/*
 * points runs in the child JVM B and gives it a folder with a writable point at 42 shown as "Point
 * One". The test drives a point manager on A's B/points: discover over a session, find the learn
 * node for /Folder/pt, check its type, child slots and display name, then add it and check that
 * the proxy it makes follows B's value. An OK is queued in BDialog.answers before each command,
 * for the dialog that command opens. A local writable point is put among the proxies so that
 * getExisting has a non-proxy to skip.
 */
package com.tridium.nd.ui;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.security.BPermissions;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

import org.junit.jupiter.api.Test;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.workbench.shell.BNiagaraWbShell;

public class BNiagaraPointManagerTest
{
  /** On B: /Folder/pt set to 42, shown as "Point One" by the folder, and a user with every permission. */
  public static void points()
  {
    BComponent folder = new BComponent();
    BNumericWritable pt = new BNumericWritable();
    folder.add("pt", pt);
    // The folder's display name map shows pt as "Point One", which the learn node and the added
    // proxy take.
    folder.add("displayNames", BNameMap.make(BNameMap.NULL, "pt", BFormat.make("Point One")));
    Sys.getStation().add("Folder", folder);
    // The set action writes 42, which the proxy on A waits for at the end.
    pt.invoke(BNumericWritable.set, BDouble.make(42));
    BUser admin = new BUser();
    admin.setPermissions(BPermissions.all);
    // A's addTo logs in as admin.
    Sys.getService(BUserService.TYPE).add("admin", admin);
  }

  /** The point manager on A's B/points discovers B's points over a session, expands and adds one, a plain proxy of B's value;
   * a local point beside it is no match for it. */
  @Test
  void discoverExpandAdd() throws Exception
  {
    BNiagaraNetwork network = ChildStation.startStationA();
    try (ChildStation b = ChildStation.start("B", BNiagaraPointManagerTest.class))
    {
      b.run("points");
      BNiagaraStation station = b.addTo(network, "admin");
      BNiagaraPointDeviceExt points = (BNiagaraPointDeviceExt)station.get("points");
      points.add("local", new BNumericWritable());   // a local point, not a proxy, among the proxies
      // Credentials the discovery session uses to reach B.
      BNiagaraWbShell.INSTANCE.credentials = new BUsernameAndPassword("admin", "");

      BNiagaraPointManager m = new BNiagaraPointManager();
      m.loadValue(points, null);
      BDialog.answers.add(BDialog.OK);
      m.getController().discover.invoke();
      BNiagaraPointManager.LearnNode pt = null;
      // The roots are searched by path; if none matches, pt stays null and the asserts below fail.
      for (Object r : m.getLearn().getRoots())
        if (m.dcolPath.get(r).equals("/Folder/pt")) pt = (BNiagaraPointManager.LearnNode)r;
      assertEquals("control:NumericWritable", m.dcolType.get(pt).toString());
      String kids = "";
      // Child nodes include the point's out slot.
      for (Object k : m.getLearn().getChildren(pt)) kids += ((BNiagaraPointManager.LearnNode)k).path + " ";
      assertTrue(kids.contains("/Folder/pt/out "), kids);
      assertEquals("Point One", pt.displayName.toString());

      m.getLearn().getTable().setSelection(new Object[] { pt });
      BDialog.answers.add(BDialog.OK);
      m.getController().add.invoke();
      // The proxy takes the learn node's name and is a plain BNumericPoint even though B's point
      // is writable.
      BNumericPoint added = (BNumericPoint)points.get("pt");
      assertEquals(BNumericPoint.TYPE, added.getType());
      assertEquals("slot:/Folder/pt", ((BNiagaraProxyExt)added.getProxyExt()).getPointId());
      assertEquals("Point One", ((BNameMap)points.get("displayNames")).get("pt").toString());
      // getExisting now maps the learn node to the added proxy rather than to the local point.
      assertSame(added, m.getLearn().getExisting(pt));
      // Adding registers the point manager as the first agent on the points extension.
      assertEquals("niagaraDriver:NiagaraPointManager", points.getAgents().getId(0));
      new Subscriber().subscribe(added);
      // Subscribing starts the proxy; it is done once its value is 42 and its status is ok.
      await(() -> ((BStatusNumeric)added.getOutStatusValue()).getValue() == 42 && added.getStatus().isOk());
    }
  }
}

/*
 * Runs station A in this JVM and B in a child JVM, makes A proxy B's numeric point, then reads the
 * spy pages of both networks by following anchors found in their rendered HTML. page renders a spy
 * ORD to a string and href pulls out the link of the anchor with the given text, so each path is
 * built from the page before it. The static block of B runs in the child and gives it the admin
 * user and the point valued 42 that A relies on. check runs in B only after A has connected and
 * two desktop Fox connections have opened.
 */
package com.tridium.nd.spy;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BHost;
import javax.baja.security.BPermissions;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nd.point.BNiagaraProxyExt;

/** A (this JVM) proxies a point of B (a child JVM); the spy pages of both networks show it. */
class SpyTest
{
  /**
   * Handle on the child JVM, shared by the test and closed in stop.
   */
  static ChildStation b;

  @BeforeAll
  static void start() throws Exception
  {
    // Set before any station starts in this JVM; the work page below is expected to count
    // submissions and to show a stack trace containing this test class.
    System.setProperty("niagara.network.spywork", "true");
    System.setProperty("niagara.network.spywork.stacktrace", "true");
    b = ChildStation.start("B", B.class);
  }

  @AfterAll
  static void stop() { b.close(); }

  @Test
  void pagesShowTheStationItsConnectionsThePointAndTheWork() throws Exception
  {
    BNiagaraNetwork n = ChildStation.startStationA();
    BNiagaraStation s = b.addTo(n, "admin");
    BNumericPoint p = new BNumericPoint();
    BNiagaraProxyExt ext = new BNiagaraProxyExt();
    ext.setPointId("station:|slot:/temp");
    p.setProxyExt(ext);
    s.getPoints().add("temp", p);
    new Subscriber().subscribe(p);
    // Waiting for B's value 42 proves the proxy's subscription reached B before any page is read.
    await(() -> p.getNumeric() == 42);

    // The stations page name is not hard-coded: it is read from the network's root page, and root
    // ends with that link plus a slash.
    String root = "spy:/niagaraNetwork/" + href(page("spy:/niagaraNetwork"), "stations") + "/";
    String stations = page(root);
    // On A the "connected" anchor links to B's client connection, relative to root.
    assertEquals("B/client", href(stations, "connected"));
    String station = page(root + href(stations, "B"));
    // Links on a station's page are relative to that station, so "B/" is put in front of them.
    assertTrue(page(root + "B/" + href(station, "Client Connection")).contains("<td>B:Client Worker</td><td>"));
    assertTrue(page(root + "B/" + href(station, "Client Niagara Virtuals")).contains("Niagara Virtual Components"));
    // "ProxyPoints: 1" counts the single proxy added above.
    String points = page(root + href(stations, "ProxyPoints: 1"));
    assertTrue(points.contains("<td>42.0 {ok}</td><td>station:|slot:/temp</td>"), points);
    String point = page(root + "B/pointsClient/" + href(points, "temp"));
    assertTrue(point.contains("subscriptionState</th><td>subscribed<"), point);

    // toString gives the no-op task a fixed name, so both submissions are listed under "spyTest"
    // with a count of 2.
    Runnable r = new Runnable() { public void run() {} public String toString() { return "spyTest"; } };
    n.getWorkers().process(r);
    n.getWorkers().process(r);
    String work = page("spy:/niagaraNetwork/threadPoolWorker/work");
    assertTrue(work.contains("spyTest</a></td><td>2</td>"), work);
    // This href is already a full ORD and is passed to page as it stands.
    assertTrue(page(href(work, "spyTest")).contains("at " + SpyTest.class.getName()));

    // A workbench-style connection with the "wb" interest gives B's workbenchs page a session to
    // list.
    BFoxSession.make(null, BHost.getHost("localhost"), b.port, false).getConnection().engageNoRetry(new BFoxClientConnection.StringInterest("wb"));
    FoxMessage hello = new FoxMessage("hello");
    hello.add("fox.username", "R&D");
    hello.add("app.name", "R&D Tool");
    // This hello puts an ampersand in the user and application names, which check expects to see
    // escaped as &amp;.
    FoxSession.connect("localhost", b.port, hello);
    b.run("check");
  }

  /** The link of the anchor whose text matches. */
  static String href(String page, String text)
  {
    // text goes into the regex unescaped, so callers may pass a pattern such as "session\\d+". For
    // "<a href='B/client'>connected<" and text "connected", group 1 is "B/client".
    Matcher m = Pattern.compile("href='([^']*)'>" + text + "<").matcher(page);
    // If there is no match, the whole page is printed with the failure.
    assertTrue(m.find(), page);
    return m.group(1);
  }

  static String page(String ord) throws Exception
  {
    StringWriter w = new StringWriter();
    SpyWriter out = new SpyWriter(w);
    Spy.lookup(ord).write(out);
    // Flushing pushes any buffered output into the StringWriter before it is read.
    out.flush();
    return w.toString();
  }

  /**
   * Loaded in the child JVM, where check is invoked by name.
   */
  public static class B
  {
    /**
     * Runs when the class loads in B, so admin, whom A's addTo logs in as, has every permission,
     * and the root slot temp, A's "station:|slot:/temp", already holds 42.
     */
    static
    {
      BUser u = new BUser();
      u.setPermissions(BPermissions.all);
      Sys.getService(BUserService.TYPE).add("admin", u);
      BNumericPoint p = new BNumericPoint();
      p.set(BControlPoint.out, new BStatusNumeric(42));
      Sys.getStation().add("temp", p);
    }

    /** A's subscription on its server connection, and the desktop sessions, their hello text escaped. */
    public static void check() throws Exception
    {
      // On B the stations page path is the literal "stations".
      String root = "spy:/niagaraNetwork/stations/";
      String stations = page(root);
      assertEquals("A/server", href(stations, "connected"));
      // The single subscription is the one from A's proxy.
      String subs = page(root + href(stations, "Subscriptions: 1"));
      assertTrue(subs.contains("1 matched"), subs);
      assertTrue(page(root + "A/pointsServer/" + href(subs, "/temp")).contains("path</th><td>/temp<"));
      // Workbench session names end in a number, so the anchor is matched with the regex
      // session\d+.
      String wb = page("spy:/niagaraNetwork/workbenchs/" + href(page("spy:/niagaraNetwork/workbenchs"), "session\\d+"));
      assertTrue(wb.contains("Proxy Broker") && wb.contains("state</th><td>connected<"), wb);
      String wbs = page("spy:/niagaraNetwork/workbenchs");
      assertTrue(wbs.contains("<td>R&amp;D</td>") && wbs.contains("<td>R&amp;D Tool unknown</td>"), wbs);
    }
  }
}

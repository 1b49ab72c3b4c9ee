/*
 * Tests Niagara proxy points on A (this JVM) that mirror control points under B's slot:/Config,
 * along with B's server-side bookkeeping of those subscriptions. start runs OnB.setup in the
 * child, then connects A to B as user "A". proxy() attaches a BNiagaraProxyExt with B's point id,
 * adds the point under the shared station and subscribes it through the shared watch subscriber,
 * which drives the remote subscription. Tests wait for values, status or subscription-status text,
 * run OnB methods to change B, and send actions or writes through the station. The tuning test
 * also drives a ServerEntry directly in this JVM.
 */
package com.tridium.nd.point;

import static com.tridium.nd.ChildStation.await;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.util.BNumericOverride;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.fox.message.FoxMessage;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ChildStation;
import com.tridium.nv.point.BVirtualAction;

class ProxyPointTest
{
  /** Runs in B. */
  public static class OnB
  {
    /**
     * User "A" is created without permissions and granted all of them by grant(). revoke() and
     * grant() later toggle the same user.
     */
    public static void setup()
    {
      ((BComponent)Sys.getService(BUserService.TYPE)).add("A", new BUser());
      grant();
      BComponent config = new BComponent();
      BNumericWritable temp = new BNumericWritable(), setp = new BNumericWritable();
      // Gives the "set" action of Setp the display name "Set Point", which the action test expects
      // to see mirrored on A.
      setp.add("displayNames", BNameMap.make(BNameMap.NULL, "set", BFormat.make("Set Point")), 4);
      config.add("Temp", temp);
      config.add("Setp", setp);
      config.add("Flag", new BBooleanPoint());
      config.add("Mode", new BEnumPoint());
      config.add("Text", new BStringPoint());
      config.add("Gone", new BStringPoint());
      Sys.getStation().add("Config", config);
      // Starting values that the tests wait for: Temp 21.5 via its set action, Flag true, and Mode
      // at ordinal 2 with overridden status.
      temp.invoke(BNumericWritable.set, BDouble.make(21.5));
      point("Flag").set("out", new BStatusBoolean(true));
      BStatusEnum mode = new BStatusEnum(BDynamicEnum.make(2));
      mode.setStatus(BStatus.overridden);
      point("Mode").set("out", mode);
    }

    public static void setTemp30() { point("Temp").invoke(BNumericWritable.set, BDouble.make(30)); }
    public static void removeGone() { ((BComponent)point("Gone").getParent()).remove("Gone"); }
    public static void grant() { user().setPermissions(BPermissions.all); }
    public static void revoke() { user().setPermissions(BPermissions.none); }

    /** Waits until A's session holds one subscription of Temp. */
    public static void oneTempEntry() throws Exception
    {
      BNiagaraStation a = (BNiagaraStation)BOrd.make("slot:/Drivers/NiagaraNetwork/A").get();
      await(() ->
      {
        // The worker can be null until A's session exists; exactly one entry for Temp must remain
        // after one of the two proxies unsubscribes.
        ServerWorker w = a.getPoints().serverWorker;
        return w != null && Arrays.stream(w.getAllEntries()).filter(e -> e.pointId.equals("slot:/Config/Temp")).count() == 1;
      });
    }

    static BUser user() { return (BUser)((BComponent)Sys.getService(BUserService.TYPE)).get("A"); }
    static BControlPoint point(String name) { return (BControlPoint)BOrd.make("slot:/Config/" + name).get(); }
  }

  static ChildStation b;
  static BNiagaraNetwork net;
  static BNiagaraStation station;
  /**
   * One subscriber shared by the whole class; points stay subscribed across tests unless a test
   * unsubscribes them.
   */
  static final Subscriber watch = new Subscriber();

  @BeforeAll
  static void start() throws Exception
  {
    b = ChildStation.start("B", OnB.class);
    b.run("setup");
    net = ChildStation.startStationA();
    station = b.addTo(net, "A");
  }

  @AfterAll
  static void stop() { b.close(); }

  /** A subscribed proxy point on A of B's point. */
  static BControlPoint proxy(String name, BControlPoint p, String pointId)
  {
    // An existing ext is kept, so callers can preset it, as the tuning test does with its policy
    // name.
    if (p.getProxyExt() == null) p.setProxyExt(new BNiagaraProxyExt());
    ext(p).setPointId(pointId);
    station.getPoints().add(name, p);
    // Subscribing is what makes A subscribe the point on B; the point has to be added first so it
    // has a parent station.
    watch.subscribe(p);
    return p;
  }

  static BNiagaraProxyExt ext(BControlPoint p) { return (BNiagaraProxyExt)p.getProxyExt(); }

  static double num(BControlPoint p) { return ((BStatusNumeric)p.getOutStatusValue()).getValue(); }

  @Test
  void numericProxyFollowsAndCommandsB() throws Exception
  {
    BControlPoint temp = proxy("Temp", new BNumericPoint(), "slot:/Config/Temp");
    // Waits for B's initial value, ok status and the "subscribed" text.
    await(() -> num(temp) == 21.5 && temp.getStatus().isOk() && ext(temp).getSubscriptionStatus().equals("subscribed"));
    b.run("setTemp30");
    await(() -> num(temp) == 30);
    // The set action is forwarded to B, and the new value comes back through the subscription.
    temp.invoke(temp.getAction("set"), BDouble.make(25));
    await(() -> num(temp) == 25);

    // B drops the subscription of an unsubscribed proxy; the other one stays
    BControlPoint temp2 = proxy("Temp2", new BNumericPoint(), "slot:/Config/Temp");
    await(() -> num(temp2) == 25);
    // temp2 is still subscribed, so B must keep one entry for Temp rather than zero or two.
    watch.unsubscribe(temp);
    b.run("oneTempEntry");
  }

  @Test
  void actionsOfBAreMirrored() throws Exception
  {
    BControlPoint sp = proxy("Setp", new BNumericPoint(), "slot:/Config/Setp");
    // Action slots appear only after B's actions are mirrored.
    await(() -> sp.get("set") != null);
    assertEquals("Set Point", sp.getDisplayName(sp.getSlot("set"), null));
    assertInstanceOf(BNumericOverride.class, ext(sp).getProxyActionDefault(BString.make("override")));
    // Linking from a mirrored action slot is refused.
    IllegalArgumentException x = assertThrows(IllegalArgumentException.class, () -> sp.linkTo(station, BNiagaraStation.status, sp.getSlot("set")));
    assertEquals("Cannot link to a proxied action", x.getMessage());
    Object set = sp.get("set");
    // A forced update rebuilds the mirrored actions, so the "set" slot becomes a new object.
    ext(sp).forceUpdate();
    await(() -> sp.get("set") != set && sp.get("set") != null);
    station.invokeAction(BOrd.make("slot:/Config/Setp"), "set", BDouble.make(26));
    await(() -> num(sp) == 26);
  }

  @Test
  void valuesOfEachPointTypeCross() throws Exception
  {
    BControlPoint flag = proxy("Flag", new BBooleanPoint(), "slot:/Config/Flag");
    BControlPoint mode = proxy("Mode", new BEnumPoint(), "slot:/Config/Mode");
    BControlPoint text = proxy("Text", new BStringPoint(), "slot:/Config/Text");
    await(() -> ((BStatusBoolean)flag.getOutStatusValue()).getValue() && mode.getStatus().equals(BStatus.overridden));
    assertEquals(2, ((BStatusEnum)mode.getOutStatusValue()).getValue().getOrdinal());
    // Writes B's "out" property directly, not through an action.
    station.getPoints().getClientChannel().write(BOrd.make("slot:/Config/Text"), "out", new BStatusString("hello"));
    await(() -> ((BStatusString)text.getOutStatusValue()).getValue().equals("hello") && text.getStatus().isOk());
  }

  @Test
  void serverErrorsShowOnTheProxy() throws Exception
  {
    BControlPoint nope = proxy("Nope", new BNumericPoint(), "slot:/Config/Nope");
    // Declared boolean while B's Temp is numeric writable, which yields the type-mismatch text
    // checked below.
    BControlPoint wrong = proxy("Wrong", new BBooleanPoint(), "slot:/Config/Temp");
    BControlPoint gone = proxy("Gone", new BStringPoint(), "slot:/Config/Gone");
    // A writable point cannot serve as a proxy.
    BControlPoint writable = proxy("Writable", new BNumericWritable(), "slot:/Config/Temp");
    await(() -> ext(gone).getSubscriptionStatus().equals("subscribed"));
    assertEquals("Cannot use writable point", ext(writable).getSubscriptionStatus());
    assertEquals("Unresolved ord: slot:/Config/Nope", ext(nope).getSubscriptionStatus());
    assertTrue(nope.getStatus().isFault());
    assertEquals("Type mismatch b != control:NumericWritable", ext(wrong).getSubscriptionStatus());
    b.run("removeGone");
    // Removing the point on B turns the subscribed proxy into a fault with "Component removed".
    await(() -> ext(gone).getSubscriptionStatus().equals("Component removed") && gone.getStatus().isFault());

    Exception x = assertThrows(Exception.class, () -> station.invokeAction(BOrd.make("slot:/Config/Temp"), "nope", null));
    assertTrue(x.getMessage().contains("No action nope"), x.getMessage());
    // Permissions are restored in finally so later tests keep full access; each denied read, write
    // and action reports its own message.
    b.run("revoke");
    try
    {
      BControlPoint denied = proxy("Denied", new BNumericPoint(), "slot:/Config/Temp");
      await(() -> "Invalid permissions".equals(ext(denied).getSubscriptionStatus()));
      x = assertThrows(Exception.class, () -> station.invokeAction(BOrd.make("slot:/Config/Temp"), "set", BDouble.make(1)));
      assertTrue(x.getMessage().contains("Invalid permissions to invoke Action"), x.getMessage());
      x = assertThrows(Exception.class, () -> station.getPoints().getClientChannel().write(BOrd.make("slot:/Config/Text"), "out", new BStatusString("x")));
      assertTrue(x.getMessage().contains("Invalid permissions to write Property"), x.getMessage());
      x = assertThrows(Exception.class, () -> station.getPoints().getClientChannel().getActionDefault(ext(denied), new BVirtualAction("set", "", null, null, 0, BFacets.NULL)));
      assertTrue(x.getMessage().contains("Invalid permissions to read Action"), x.getMessage());
    }
    finally { b.run("grant"); }
  }

  @Test
  void tuningPolicyBoundsTheSends() throws Exception
  {
    // B holds a change back until minSend has passed and resends without one after maxSend
    FoxMessage pt = new FoxMessage("pt");
    // Bounds of 500 ms minSend and 10000 ms maxSend, with the last send at 1000.
    pt.add("mid", 1); pt.add("pid", "slot:/"); pt.add("t", "s"); pt.add("minSend", 500); pt.add("maxSend", 10000);
    ServerEntry e = new ServerEntry(pt);
    e.component = station;
    e.lastSent = 1000;
    // Nothing changed, so no send is due at 1500.
    assertFalse(e.sendUpdate(1500));
    e.changed = true;
    // 499 ms after the last send is still inside minSend; 1500 is exactly 500 ms after it and is
    // sent.
    assertFalse(e.sendUpdate(1499));
    assertTrue(e.sendUpdate(1500));
    e.changed = false;
    // Without a change, the test expects a send at 11001, 10001 ms after the lastSent it set,
    // which is past maxSend.
    assertTrue(e.sendUpdate(11001));

    // A sends the bounds of the proxy's policy, found by name in the network's map
    BNiagaraTuningPolicy fast = new BNiagaraTuningPolicy();
    // With a 500 ms max update time, B must resend Text even while it is unchanged.
    fast.setMaxUpdateTime(BRelTime.make(500));
    net.getTuningPolicies().add("fast", fast);
    BControlPoint p = new BStringPoint();
    p.setProxyExt(new BNiagaraProxyExt());
    // The policy is found by the name "fast" in the network's map.
    p.getProxyExt().setString(BProxyExt.tuningPolicyName, "fast");
    BControlPoint text = proxy("Fast", p, "slot:/Config/Text");
    await(() -> text.getProxyExt().getTuning().getLastReadTicks() != 0);
    long first = text.getProxyExt().getTuning().getLastReadTicks();
    // The read time advancing by more than 400 ms with no change shows the periodic resend.
    await(() -> text.getProxyExt().getTuning().getLastReadTicks() > first + 400);
  }
}

// Stand-in for the host framework: the virtual of one remote component, made from its slot info.
// Its non-component slots are virtual properties: each follows the remote value through the
// station's point subscriptions while this is subscribed, and a local set writes it back. Its
// remote actions become action slots that run on the remote station.
package com.tridium.nv;

import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;
import javax.baja.virtual.BVirtualComponent;

public class BNiagaraVirtualComponent
  extends BVirtualComponent
  implements IProxyActionParent
{
  public BNiagaraVirtualComponent() { this(new BSlotInfo()); }
  public BNiagaraVirtualComponent(BSlotInfo info) { this.info = info; }

  public BSlotInfo getNiagaraVirtualCompInfo() { return info; }
  public String getPointId() { return info.getSlotOrd().toString(); }
  public int getVirtualPropertySize() { return props.size(); }
  BNiagaraVirtualGateway gateway() { return (BNiagaraVirtualGateway)getVirtualGateway(); }
  private INiagaraVirtualCommsAdapter comms() { return gateway().getCommsAdapter(); }

  /** Loads this virtual's slots and actions from the remote station; a failure faults it. */
  public void loadNiagaraVirtualSlots() throws Exception
  {
    try
    {
      for (BSlotInfo i : comms().loadSlots(info.getSlotOrd(), "load " + getPointId())) addVirtual(i);
      loaded = true;
      info.setLastFailureCause("");
      info.setStatus(BStatus.ok);
    }
    catch (Exception e)
    {
      info.setLastFailureCause(String.valueOf(e.getMessage()));
      info.setStatus(BStatus.make(BStatus.FAULT));
      throw e;
    }
    niagaraVirtualCompCheckActions();
  }

  /** Adds the virtual of one remote slot unless one of that name is there; answers a component's. */
  public BNiagaraVirtualComponent addVirtual(BSlotInfo i)
  {
    String n = i.getSlotName();
    BValue v = get(n);
    if (v == null)
    {
      try
      {
        v = i.getIsComponent() ? new BNiagaraVirtualComponent(i) : i.getDefaultValue() != null ? i.getDefaultValue() : (BValue)Sys.getType(i.getTypeSpec()).getInstance();
        BFacets f = BFacets.make(i.getFacets(), "nVirtualFroz", BBoolean.make(i.getIsFrozen()));
        add(n, v, i.getSlotFlags() | (i.getIsComponent() || i.getIsWritable() ? 0 : Flags.READONLY), f, VALUE);
        if (!i.getIsComponent()) addProperty(n, i);
        if (i.getSlotDisplayName() != null)
        {
          BValue m = get("displayNames");
          BNameMap names = BNameMap.make(m instanceof BNameMap ? (BNameMap)m : BNameMap.NULL, n, i.getSlotDisplayName());
          if (m == null) add("displayNames", names, Flags.HIDDEN); else set("displayNames", names);
        }
      }
      catch (Exception e) { gateway().getStationAdapter().getLog().error("Cannot add virtual " + i, e); }
    }
    return v instanceof BNiagaraVirtualComponent ? (BNiagaraVirtualComponent)v : null;
  }

  private void addProperty(String n, BSlotInfo i)
  {
    VirtualProperty p = new VirtualProperty(this, n, i);
    props.put(n, p);
    if (isSubscribed()) gateway().getStationAdapter().registerProxyExt(p);
  }

  /** Loads the remote actions as action slots, once. */
  public void niagaraVirtualCompCheckActions()
  {
    if (actionsLoaded) return;
    try
    {
      for (BVirtualAction a : comms().loadActions(this, "actions " + getPointId()))
        if (getSlot(a.getProxyActionName()) == null) add(a.getProxyActionName(), a, a.getProxyActionFlags(), a.getProxyActionFacets());
      actionsLoaded = true;
    }
    catch (Exception e) { gateway().getStationAdapter().getLog().error("Cannot load actions of " + getPointId(), e); }
  }

  /** A mirrored action's default comes from the remote station. */
  public BValue getActionParameterDefault(Action action)
  {
    if (!(action.getBAction() instanceof BVirtualAction)) return super.getActionParameterDefault(action);
    try { return comms().getActionDefault(this, (BVirtualAction)action.getBAction(), "default " + getPointId()); }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  public BValue invokeAction(BVirtualAction action, BValue arg) throws Exception
  {
    return comms().invokeAction(this, action, arg, "invoke " + getPointId());
  }

  /** Forgets every virtual below and this one's slots; they load again on demand. */
  void reset()
  {
    stopped();
    removeAll();
    props.clear();
    loaded = actionsLoaded = false;
  }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public void subscribed()
  {
    for (VirtualProperty p : props.values()) gateway().getStationAdapter().registerProxyExt(p);
  }

  public void unsubscribed()
  {
    for (VirtualProperty p : props.values()) NiagaraProxyExtSupport.unsubscribed(p);
  }

  public void stopped()
  {
    if (gateway() != null) for (VirtualProperty p : props.values()) gateway().getStationAdapter().unregisterProxyExt(p);
  }

  /** A local set of a writable virtual property is written to the remote slot, in the background. */
  public void changed(Property prop, Context cx)
  {
    VirtualProperty p = props.get(prop.getName());
    if (cx == VALUE || p == null || !p.info.getIsWritable()) return;
    BValue v = get(prop);
    BNiagaraVirtualGateway g = gateway();
    g.getStationAdapter().getNiagaraVirtualPolicies().postAsync(() -> {
      try { g.getCommsAdapter().write(info.getSlotOrd(), prop.getName(), v, "write " + getPointId()); }
      catch (Exception e) { info.setLastFailureCause(String.valueOf(e.getMessage())); g.getStationAdapter().getLog().error("write " + p.getPointId(), e); }
    });
  }

  public void spyInfo(SpyWriter out)
  {
    out.startProps("Niagara Virtual " + toPathString());
    out.prop("slotOrd", info.getSlotOrd());
    out.prop("typeSpec", info.getTypeSpec());
    out.prop("status", info.getStatus());
    out.prop("loaded", loaded);
    out.prop("lastFailureCause", info.getLastFailureCause());
    for (VirtualProperty p : props.values())
      out.prop(p.name, "mid=" + p.mid + " " + p.state + " " + (p.error == null ? "" : p.error));
    out.endProps();
  }

  /** The context of values set from the remote station (not written back). */
  static final Context VALUE = new BasicContext();

  /** One virtual property as a proxy of its remote slot ("v": the whole value). */
  static final class VirtualProperty
    implements INiagaraProxyExt
  {
    VirtualProperty(BNiagaraVirtualComponent comp, String name, BSlotInfo info) { this.comp = comp; this.name = name; this.info = info; }

    public int getMessageId() { return mid; }
    public String getPointId() { return info.getSlotOrd().toString(); }
    public String getPointType() { return "v"; }
    public boolean isActionFetchRequired() { return false; }
    public void updateActions(BVirtualAction[] actions) {}
    public void readValueOk(BValue v) { comp.set(comp.getProperty(name), v, VALUE); }
    public boolean isPointSubscribed() { return comp.isSubscribed(); }
    public boolean isDisabled() { return false; }
    public Object getStateLock() { return comp.gateway().getStationAdapter().getStateLock(); }
    public BSubscriptionState getSubscriptionState() { return state; }
    public void setSubscriptionState(BSubscriptionState s) { state = s; }
    public String getSubscriptionError() { return error; }
    public void setSubscriptionError(String e) { NiagaraProxyExtSupport.setSubscriptionError(this, e); }
    public void commitSubscriptionError(String e) { error = e; }
    public void setProxySubscriptionStatus(String s) {}
    public void pendingSubscribe() { NiagaraProxyExtSupport.pendingSubscribe(this); }
    public void sendingSubscribe() { NiagaraProxyExtSupport.sendingSubscribe(this); }
    public void sentSubscribe() { NiagaraProxyExtSupport.sentSubscribe(this); }
    public void sendingUnsubscribe() { NiagaraProxyExtSupport.sendingUnsubscribe(this); }
    public void sentUnsubscribe() { NiagaraProxyExtSupport.sentUnsubscribe(this); }

    final BNiagaraVirtualComponent comp;
    final String name;
    final BSlotInfo info;
    final int mid = NiagaraProxyExtSupport.newMessageId();
    volatile BSubscriptionState state = BSubscriptionState.unsubscribed;
    volatile String error;
  }

  private final BSlotInfo info;
  private final Map<String, VirtualProperty> props = new ConcurrentSkipListMap<>();
  volatile boolean loaded, actionsLoaded;

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponent.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a component with dynamic slots, a life cycle, actions, topics,
// links and subscribers.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BComponent
  extends BComplex
{
  public BComponent() {}

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }
  public Property add(String name, BValue value, int flags, BFacets facets) { return add(name, value, flags, facets, null); }

  /**
   * A null name, or one ending in '?', asks for a unique name. A BAction value makes a dynamic
   * action: a property holding it that getAction, getActionsArray and invoke also answer as an action.
   */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    Property p = new Property(flags, value, facets, true);
    synchronized (this)
    {
      name = uniqueName(name);
      if (getSlot(name) != null) throw new DuplicateSlotException(name);
      if (value instanceof BComplex) checkParentable((BComplex)value);
      if (value instanceof BComponent && !(((BComponent)value).isParentLegal(this) && isChildLegal((BComponent)value)))
        throw new IllegalArgumentException("Illegal parent for " + name + ": " + getType());
      p.name = name;
      Entry e = new Entry(p, value, flags);
      if (value instanceof BAction)
      {
        e.action = new Action(flags, null, null, facets, (BAction)value);
        e.action.name = name;
      }
      addEntry(e);
    }
    if (value instanceof BComplex) ((BComplex)value).parented(this, p);
    if (running)
    {
      added(p, cx);
      if (value instanceof BComponent) childParented(p, value, cx);
    }
    event(BComponentEvent.PROPERTY_ADDED, p, cx);
    return p;
  }

  private String uniqueName(String name)
  {
    boolean unique = name == null || name.endsWith("?");
    if (name == null) name = "unnamed";
    else if (unique) name = name.substring(0, name.length() - 1);
    if (!unique || getSlot(name) == null) return name;
    for (int i = 1; ; ++i) if (getSlot(name + i) == null) return name + i;
  }

  public void remove(Slot slot) { remove(slot, null); }
  public void remove(String name) { remove(getSlot(name), null); }

  public void remove(BComponent child)
  {
    if (child.getParent() == this) remove(child.getPropertyInParent(), null);
  }

  public void remove(Slot slot, Context cx)
  {
    if (slot == null) throw new NoSuchSlotException("null");
    Entry e = entry(slot);
    if (!e.slot.dynamic) throw new IllegalArgumentException("Cannot remove frozen slot " + slot.getName());
    removeEntry(e);
    if (e.value instanceof BComplex) ((BComplex)e.value).unparented();
    if (running && e.slot instanceof Property)
    {
      removed((Property)e.slot, cx);
      if (e.value instanceof BComponent) childUnparented((Property)e.slot, e.value, cx);
    }
    event(BComponentEvent.PROPERTY_REMOVED, e.slot, cx);
  }

  /** Removes every dynamic slot. */
  public void removeAll() { removeAll(null); }
  public void removeAll(Context cx)
  {
    for (Entry e : entryArray()) if (e.slot.dynamic) remove(e.slot, cx);
  }

  public void rename(Property prop, String newName) { rename(prop, newName, null); }
  public void rename(Property prop, String newName, Context cx)
  {
    Entry e = entry(prop);
    if (!e.slot.dynamic) throw new IllegalArgumentException("Cannot rename frozen slot " + prop.getName());
    if (getSlot(newName) != null) throw new DuplicateSlotException(newName);
    String old = e.slot.name;
    renameEntry(e, newName);
    if (running) renamed((Property)e.slot, old, cx);
    event(BComponentEvent.PROPERTY_RENAMED, e.slot, cx);
  }

  public BComponent[] getChildComponents()
  {
    List<BComponent> r = new ArrayList<>();
    for (Entry e : entryArray()) if (e.slot instanceof Property && e.value instanceof BComponent) r.add((BComponent)e.value);
    return r.toArray(new BComponent[0]);
  }

  /** The property values that are instances of the class, as an array of that class. */
  public Object[] getChildren(Class cls)
  {
    List r = new ArrayList();
    for (Entry e : entryArray()) if (e.slot instanceof Property && cls.isInstance(e.value)) r.add(e.value);
    return r.toArray((Object[])java.lang.reflect.Array.newInstance(cls, r.size()));
  }

////////////////////////////////////////////////////////////////
// Mounting and life cycle
////////////////////////////////////////////////////////////////

  /** Called when this is parented under a component: mounts and starts this subtree as the parent is. */
  void attached(BComponent parent)
  {
    if (parent.space != null) mount(parent.space);
    if (parent.running) start();
  }

  void detached()
  {
    if (running) stop();
    if (space != null) unmount();
  }

  void parented(BComplex p, Property prop)
  {
    super.parented(p, prop);
    BComponent pc = getParentComponent();
    if (pc != null) attached(pc);
  }

  void unparented()
  {
    detached();
    super.unparented();
  }

  public void mount(BComponentSpace space)
  {
    this.space = space;
    space.register(this);
    for (BComponent c : getChildComponents()) c.mount(space);
  }

  void unmount()
  {
    for (BComponent c : getChildComponents()) c.unmount();
    space.unregister(this);
    space = null;
  }

  /** Starts this subtree: started(), the children, then descendantsStarted(). */
  public void start()
  {
    if (running) return;
    running = true;
    callback("started", this::started);
    if (this instanceof BIService)
    {
      Sys.registerService((BIService)this);
      callback("serviceStarted", ((BIService)this)::serviceStarted);
    }
    for (BComponent c : getChildComponents()) c.start();
    callback("descendantsStarted", this::descendantsStarted);
    if (Sys.isStationStarted()) callback("stationStarted", this::stationStarted);
  }

  public void stop()
  {
    if (!running) return;
    for (BComponent c : getChildComponents()) c.stop();
    if (this instanceof BIService)
    {
      callback("serviceStopped", ((BIService)this)::serviceStopped);
      Sys.unregisterService((BIService)this);
    }
    running = false;
    callback("stopped", this::stopped);
  }

  /** Calls stationStarted() then on every running component of this subtree. */
  public void fireStationStarted()
  {
    if (running) callback("stationStarted", this::stationStarted);
    for (BComponent c : getChildComponents()) c.fireStationStarted();
  }

  /** Calls atSteadyState() on every running component of this subtree. */
  public void fireAtSteadyState()
  {
    if (running) callback("atSteadyState", this::atSteadyState);
    for (BComponent c : getChildComponents()) c.fireAtSteadyState();
  }

  /** Runs one life cycle callback; its failure is logged, not thrown. */
  private void callback(String name, Callback c)
  {
    try { c.run(); } catch (Exception e) { Sys.log.error(name + " " + toPathString(), e); }
  }

  private interface Callback { void run() throws Exception; }

  public boolean isRunning() { return running; }
  public boolean isMounted() { return space != null; }
  public BComponentSpace getComponentSpace() { return space; }

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void stationStarted() throws Exception {}
  public void atSteadyState() throws Exception {}
  public void changed(Property prop, Context cx) {}
  public void added(Property prop, Context cx) {}
  public void removed(Property prop, Context cx) {}
  public void renamed(Property prop, String oldName, Context cx) {}
  public void childParented(Property prop, BValue value, Context cx) {}
  public void childUnparented(Property prop, BValue value, Context cx) {}
  public void subscribed() {}
  public void unsubscribed() {}

  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  void fireChanged(Property prop, Context cx)
  {
    if (running) changed(prop, cx);
    event(BComponentEvent.PROPERTY_CHANGED, prop, cx);
    propagate(prop, get(prop));
  }

////////////////////////////////////////////////////////////////
// Names and ords
////////////////////////////////////////////////////////////////

  public Object getHandle() { return handle; }
  public void setHandle(String h) { handle = h; }

  public BOrd getHandleOrd() { return handle == null ? null : BOrd.make("h:" + handle); }

  /** The path from the space's root; null when not mounted. */
  public SlotPath getSlotPath()
  {
    if (space == null) return null;
    StringBuilder s = new StringBuilder();
    for (BComplex c = this; c.getParent() != null; c = c.getParent())
      s.insert(0, "/" + c.getName());
    return new SlotPath(s.length() == 0 ? "/" : s.toString());
  }

  public BOrd getSlotPathOrd()
  {
    SlotPath p = getSlotPath();
    return p == null ? null : BOrd.make(p.toString());
  }

  public BOrd getNavOrd()
  {
    SlotPath p = getSlotPath();
    if (p == null) return null;
    return BOrd.make(space.getNavOrd(), BOrd.make(p.toString()));
  }

  public BOrd getOrdInSession() { return getSlotPathOrd(); }

  public String toPathString()
  {
    SlotPath p = getSlotPath();
    return p == null ? String.valueOf(getName()) : p.getBody();
  }

  public BISession getSession() { return space == null ? null : space.getSession(); }

  public BComponent getRootComponent() { return space == null ? null : space.getRootComponent(); }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** An async action goes through post() and answers null; others run now; a proxy's run remotely. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (space != null && space.isProxyComponentSpace()) return space.invokeProxy(this, action, arg);
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  /** Queues the invocation on the engine thread. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    Invocation inv = new Invocation(this, action, arg, cx);
    Sys.engine.execute(inv);
    return inv;
  }

  /** Runs the action body: the BAction of a dynamic action, else the do method named after it. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    Action a = getAction(action.getName());
    if (a != null) action = a;
    try
    {
      if (action.impl != null) return action.impl.invoke(this, arg, cx);
      String n = action.getName();
      String m = "do" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
      Method found = null;
      for (Class c = getClass(); c != null && found == null; c = c.getSuperclass())
        for (Method x : c.getDeclaredMethods())
          if (x.getName().equals(m) && accepts(x, arg))
          {
            if (found == null || x.getParameterCount() > found.getParameterCount()) found = x;
          }
      if (found == null) throw new NoSuchSlotException("No method " + m + " on " + getType());
      found.setAccessible(true);
      Class[] ps = found.getParameterTypes();
      Object[] args = new Object[ps.length];
      for (int i = 0; i < ps.length; ++i) args[i] = i == 1 || ps[i] == Context.class ? cx : arg;
      Object r = found.invoke(this, args);
      if (r instanceof BValue || r == null) return (BValue)r;
      if (r instanceof Boolean) return BBoolean.make((Boolean)r);
      if (r instanceof String) return BString.make((String)r);
      return null;
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof ActionInvokeException) throw (ActionInvokeException)t;
      throw new ActionInvokeException(t);
    }
    catch (ActionInvokeException | NoSuchSlotException e) { throw e; }
    catch (Exception e) { throw new ActionInvokeException(e); }
  }

  private static boolean accepts(Method x, BValue arg)
  {
    Class[] ps = x.getParameterTypes();
    if (ps.length == 0) return true;
    if (ps.length == 1) return ps[0] == Context.class || arg == null || ps[0].isInstance(arg);
    if (ps.length == 2) return ps[1] == Context.class && (arg == null || ps[0].isInstance(arg));
    return false;
  }

  public BValue getActionParameterDefault(Action action)
  {
    BValue v = action.getParameterDefault();
    return v == null ? null : v.newCopy();
  }

  /** Fires the topic to the links whose source it is and to the subscribers. */
  public void fire(Topic topic, BValue event, Context cx)
  {
    propagate(topic, event);
    event(BComponentEvent.TOPIC_FIRED, topic, cx);
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot) { return linkTo(null, source, sourceSlot, targetSlot); }

  /** Adds a link named name on this target from the source's slot to this component's slot. */
  public BLink linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    LinkCheck check = checkLink(source, sourceSlot, targetSlot, null);
    if (!check.isValid()) throw new IllegalArgumentException(check.getInvalidReason());
    BLink link = new BLink(source, sourceSlot.getName(), targetSlot.getName());
    add(name == null ? "link?" : name, link, 0, null, null);
    return link;
  }

  /** Whether a link from the source slot to this component's slot may be made (linkTo asks). */
  public LinkCheck checkLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }

  /** Carries the value along the links whose source is that slot. */
  private void propagate(Slot source, BValue value)
  {
    for (BLink link : knobs) if (link.getSourceSlotName().equals(source.getName())) link.propagate(value);
  }

  void addKnob(BLink link) { knobs.add(link); }
  void removeKnob(BLink link) { knobs.remove(link); }
  public int getKnobCount() { return knobs.size(); }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  void subscribe(Subscriber s)
  {
    boolean first;
    synchronized (subscribers)
    {
      if (subscribers.contains(s)) return;
      first = subscribers.isEmpty();
      subscribers.add(s);
    }
    if (first) subscribed();
  }

  void unsubscribe(Subscriber s)
  {
    boolean last;
    synchronized (subscribers)
    {
      if (!subscribers.remove(s)) return;
      last = subscribers.isEmpty();
    }
    if (last) unsubscribed();
  }

  public boolean isSubscribed() { return !subscribers.isEmpty(); }
  public Subscriber[] getSubscribers() { return subscribers.toArray(new Subscriber[0]); }

  private void event(int id, Slot slot, Context cx)
  {
    if (subscribers.isEmpty()) return;
    BComponentEvent e = new BComponentEvent(id, this, slot);
    for (Subscriber s : subscribers) s.event(e);
  }

  /** Everything is in this process: a lease has nothing to load. */
  public void lease() {}
  public void lease(int depth) {}
  public static void lease(BComponent[] comps, int depth) {}

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle(toString(null), 2);
    out.prop("path", toPathString());
    out.prop("running", running);
    for (Property p : getPropertiesArray()) out.prop(p.getName(), String.valueOf(get(p)));
    out.endProps();
  }

  public BIcon getIcon() { return BIcon.std("object.png"); }

  public String toString(Context cx) { return getName() == null ? getType().toString() : getName(); }

  volatile boolean running;
  volatile BComponentSpace space;
  volatile String handle;
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
  private final List<BLink> knobs = new CopyOnWriteArrayList<>();

  public static final Type TYPE = Sys.loadType(BComponent.class);
}

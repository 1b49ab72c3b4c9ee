// Stand-in for the host framework: a value made of slots, with per-instance values.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

public abstract class BComplex
  extends BValue
{

////////////////////////////////////////////////////////////////
// Slot factories (the caller's class is the declaring class)
////////////////////////////////////////////////////////////////

  private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private static Class caller()
  {
    return walker.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
      .filter(c -> c != BComplex.class && c != BComponent.class && c != BStruct.class).findFirst().orElse(null));
  }

  private static <S extends Slot> S declared(S s) { s.declaringClass = caller(); return s; }

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return declared(new Property(flags, def, facets, false)); }
  protected static Property newProperty(int flags, BValue def) { return declared(new Property(flags, def, null, false)); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return declared(new Property(flags, BBoolean.make(def), facets, false)); }
  protected static Property newProperty(int flags, boolean def) { return declared(new Property(flags, BBoolean.make(def), null, false)); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return declared(new Property(flags, BInteger.make(def), facets, false)); }
  protected static Property newProperty(int flags, int def) { return declared(new Property(flags, BInteger.make(def), null, false)); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return declared(new Property(flags, BLong.make(def), facets, false)); }
  protected static Property newProperty(int flags, long def) { return declared(new Property(flags, BLong.make(def), null, false)); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return declared(new Property(flags, BFloat.make(def), facets, false)); }
  protected static Property newProperty(int flags, float def) { return declared(new Property(flags, BFloat.make(def), null, false)); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return declared(new Property(flags, BDouble.make(def), facets, false)); }
  protected static Property newProperty(int flags, double def) { return declared(new Property(flags, BDouble.make(def), null, false)); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return declared(new Property(flags, BString.make(def), facets, false)); }
  protected static Property newProperty(int flags, String def) { return declared(new Property(flags, BString.make(def), null, false)); }

  protected static Action newAction(int flags, BValue paramDefault, BFacets facets) { return declared(new Action(flags, paramDefault, null, facets, null)); }
  protected static Action newAction(int flags, BFacets facets) { return declared(new Action(flags, null, null, facets, null)); }
  protected static Action newAction(int flags, BValue paramDefault, Type returnType, BFacets facets) { return declared(new Action(flags, paramDefault, returnType, facets, null)); }
  protected static Topic newTopic(int flags, BFacets facets) { return declared(new Topic(flags, facets)); }

////////////////////////////////////////////////////////////////
// Slot table
////////////////////////////////////////////////////////////////

  static final class Entry
  {
    Entry(Slot slot, BValue value, int flags)
    {
      this.slot = slot;
      this.value = value;
      this.flags = flags;
      if (slot instanceof Action) action = (Action)slot;
    }
    Slot slot;
    BValue value;
    int flags;
    /** The action this slot answers as: an action slot itself, or that of a property holding a BAction. */
    Action action;
  }

  final synchronized List<Entry> entries()
  {
    if (entries == null)
    {
      List<Entry> list = new ArrayList<>();
      HashMap<String, Entry> map = new HashMap<>();
      Type t = getType();
      if (t == null) t = Sys.loadType(getClass());
      for (Slot s : t.getSlots())
      {
        BValue v = null;
        if (s instanceof Property)
        {
          v = ((Property)s).def;
          if (v instanceof BComplex) v = v.newCopy();
        }
        Entry e = new Entry(s, v, s.flags);
        list.add(e);
        map.put(s.getName(), e);
      }
      byName = map;
      entries = list;
      for (Entry e : list)
        if (e.value instanceof BComplex) ((BComplex)e.value).parented(this, (Property)e.slot);
    }
    return entries;
  }

  final Entry entry(String name)
  {
    entries();
    synchronized (this) { return byName.get(name); }
  }

  final Entry entry(Slot slot)
  {
    Entry e = entry(slot.getName());
    if (e == null) throw new NoSuchSlotException(getType() + "." + slot.getName());
    return e;
  }

  final synchronized void addEntry(Entry e) { entries(); entries.add(e); byName.put(e.slot.name, e); }
  final synchronized void removeEntry(Entry e) { entries.remove(e); byName.remove(e.slot.name); }
  final synchronized void renameEntry(Entry e, String newName) { byName.remove(e.slot.name); e.slot.name = newName; byName.put(newName, e); }
  final synchronized Entry[] entryArray() { return entries().toArray(new Entry[0]); }

  /** Slots load on first access; answers this. */
  public BComplex loadSlots() { entries(); return this; }

  public Slot getSlot(String name) { Entry e = entry(name); return e == null ? null : e.slot; }
  public Property getProperty(String name) { Slot s = getSlot(name); return s instanceof Property ? (Property)s : null; }
  public Action getAction(String name) { Entry e = entry(name); return e == null ? null : e.action; }
  public Topic getTopic(String name) { Slot s = getSlot(name); return s instanceof Topic ? (Topic)s : null; }
  public int getSlotCount() { return entries().size(); }

  public SlotCursor getProperties() { return new SlotCursor(entryArray(), Property.class); }

  public Property[] getPropertiesArray() { return filter(Property.class, new Property[0]); }
  public Action[] getActionsArray()
  {
    List<Action> r = new ArrayList<>();
    for (Entry e : entryArray()) if (e.action != null) r.add(e.action);
    return r.toArray(new Action[0]);
  }

  private <T> T[] filter(Class<T> c, T[] a)
  {
    List<T> r = new ArrayList<>();
    for (Entry e : entryArray()) if (c.isInstance(e.slot)) r.add(c.cast(e.slot));
    return r.toArray(a);
  }

  public int getFlags(Slot slot) { Entry e = entry(slot.getName()); return e == null ? slot.flags : e.flags; }
  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }
  /**
   * Only the stored flags change in this stub, and the context is ignored; the framework's
   * setFlags also fires a flags-changed event on a component.
   */
  public void setFlags(Slot slot, int flags, Context cx) { entry(slot).flags = flags; }
  public BFacets getSlotFacets(Slot slot) { return slot.facets; }

  public String getDisplayName(Slot slot, Context cx)
  {
    BValue names = get("displayNames");
    if (names instanceof BNameMap)
    {
      BFormat f = ((BNameMap)names).get(slot.getName());
      if (f != null) return f.format(this, cx);
    }
    return slot.getDefaultDisplayName(cx);
  }

  public String getDisplayName(Context cx)
  {
    if (parent != null && propInParent != null) return parent.getDisplayName(propInParent, cx);
    return getName() == null ? getType().getTypeName() : getName();
  }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(Property prop) { return entry(prop).value; }

  /** Null when there is no property of that name. */
  public BValue get(String name)
  {
    Entry e = entry(name);
    return e == null || !(e.slot instanceof Property) ? null : e.value;
  }

  public void set(Property prop, BValue value) { set(prop, value, null); }
  public void set(String name, BValue value) { set(getPropertyOrThrow(name), value, null); }

  private Property getPropertyOrThrow(String name)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    return p;
  }

  public void set(Property prop, BValue value, Context cx)
  {
    Entry e = entry(prop);
    if (!(e.slot instanceof Property)) throw new NoSuchSlotException(prop.getName());
    BValue old = e.value;
    if (old == value || (old instanceof BSimple && old.equals(value))) return;
    if (value instanceof BComplex) checkParentable((BComplex)value);
    synchronized (this) { e.value = value; }
    if (old instanceof BComplex) ((BComplex)old).unparented();
    if (value instanceof BComplex) ((BComplex)value).parented(this, (Property)e.slot);
    fireChanged((Property)e.slot, cx);
  }

  static void checkParentable(BComplex v)
  {
    if (v.parent != null) throw new IllegalArgumentException("Value is already parented: " + v.getName());
  }

  void parented(BComplex p, Property prop) { parent = p; propInParent = prop; }
  void unparented() { parent = null; propInParent = null; }

  /** Tells the nearest component above that this value changed. */
  void fireChanged(Property prop, Context cx)
  {
    if (parent != null) parent.fireChanged(propInParent, cx);
  }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BInteger)get(p)).getInt(); }
  public long getLong(Property p) { return ((BLong)get(p)).getLong(); }
  public float getFloat(Property p) { return ((BFloat)get(p)).getFloat(); }
  public double getDouble(Property p) { return ((BDouble)get(p)).getDouble(); }
  public String getString(Property p) { return ((BString)get(p)).getString(); }

  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setFloat(Property p, float v, Context cx) { set(p, BFloat.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }
  public void setBoolean(Property p, boolean v) { setBoolean(p, v, null); }
  public void setInt(Property p, int v) { setInt(p, v, null); }
  public void setLong(Property p, long v) { setLong(p, v, null); }
  public void setFloat(Property p, float v) { setFloat(p, v, null); }
  public void setDouble(Property p, double v) { setDouble(p, v, null); }
  public void setString(Property p, String v) { setString(p, v, null); }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }
  public Property getPropertyInParent() { return propInParent; }
  public String getName() { return propInParent == null ? null : propInParent.getName(); }

  /** The nearest component at or above this value. */
  public BComponent getParentComponent()
  {
    BComplex c = parent;
    while (c != null && !(c instanceof BComponent)) c = c.parent;
    return (BComponent)c;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /** Copies the values of the properties both have, frozen or dynamic, into this. */
  public void copyFrom(BComplex from)
  {
    for (Entry e : from.entryArray())
    {
      if (!(e.slot instanceof Property)) continue;
      Entry mine = entry(e.slot.getName());
      BValue v = e.value == null ? null : e.value.newCopy(true);
      if (mine != null && mine.slot instanceof Property) { set((Property)mine.slot, v, null); mine.flags = e.flags; }
      else if (mine == null && this instanceof BComponent && e.slot.dynamic)
        ((BComponent)this).add(e.slot.name, v, e.flags, e.slot.facets, null);
    }
  }

  /** A new instance of this type given copies of these values (copyFrom); no value copies otherwise when exact. */
  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    copy.copyFrom(this);
    return copy;
  }

  /** Same type and equivalent property values. */
  public boolean equivalent(Object o)
  {
    if (!(o instanceof BComplex) || ((BComplex)o).getType() != getType() && !((BComplex)o).getType().equals(getType())) return false;
    Entry[] a = entryArray(), b = ((BComplex)o).entryArray();
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; ++i)
    {
      if (!a[i].slot.getName().equals(b[i].slot.getName()) || a[i].flags != b[i].flags) return false;
      if (a[i].value == null ? b[i].value != null : !a[i].value.equivalent(b[i].value)) return false;
    }
    return true;
  }

  public String toString(Context cx) { return getType() + (getName() == null ? "" : " " + getName()); }
  public String toString() { return toString(null); }

  private List<Entry> entries;
  private HashMap<String, Entry> byName;
  volatile BComplex parent;
  volatile Property propInParent;

  public static final Type TYPE = Sys.loadType(BComplex.class);
}

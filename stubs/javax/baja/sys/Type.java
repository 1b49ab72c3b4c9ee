// Stand-in for the host framework: a type, built from a class's public static slot fields.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

public final class Type
{
  Type(Class cls, String module)
  {
    this.cls = cls;
    this.module = module;
    String n = cls.getSimpleName();
    this.name = n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  public Class getTypeClass() { return cls; }
  public String getModuleName() { return module; }
  public BModule getModule() { return new BModule(module); }
  public String getTypeName() { return name; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(module, name); }
  public TypeInfo getTypeInfo() { return new TypeInfo(this); }
  /**
   * Gives the bare type name here; the real framework looks the display name up in the module's
   * lexicon first.
   */
  public String getDisplayName(Context cx) { return name; }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }

  public Type getSuperType()
  {
    Class s = cls.getSuperclass();
    return s == null || !BObject.class.isAssignableFrom(s) ? null : Sys.loadType(s);
  }

  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }

  /** A new instance made through the public no-arg constructor; simples answer their DEFAULT. */
  public BObject getInstance()
  {
    try
    {
      if (BSimple.class.isAssignableFrom(cls))
      {
        try { return (BObject)cls.getField("DEFAULT").get(null); }
        catch (NoSuchFieldException e) { }
      }
      java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Cannot make instance of " + this, e);
    }
  }

  /** Frozen slots: the superclass slots first, then this class's static fields in order. */
  public synchronized Slot[] getSlots()
  {
    if (slots == null)
    {
      List<Slot> list = new ArrayList<>();
      boolean complete = true;
      Type sup = getSuperType();
      if (sup != null) for (Slot s : sup.getSlots()) list.add(s);
      for (Field f : cls.getDeclaredFields())
      {
        int m = f.getModifiers();
        if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try
        {
          Slot s = (Slot)f.get(null);
          if (s == null) { complete = false; continue; }
          if (s.dynamic) continue;
          if (s.name == null) s.name = f.getName();
          if (!s.name.equals(f.getName())) continue;
          int i = indexOf(list, s.name);
          if (i >= 0) list.set(i, s); else list.add(s);
        }
        catch (IllegalAccessException e) { }
      }
      Slot[] r = list.toArray(new Slot[0]);
      if (!complete) return r;
      slots = r;
    }
    return slots;
  }

  private static int indexOf(List<Slot> list, String name)
  {
    for (int i = 0; i < list.size(); ++i) if (list.get(i).name.equals(name)) return i;
    return -1;
  }

  public Property[] getPropertiesArray()
  {
    List<Property> r = new ArrayList<>();
    for (Slot s : getSlots()) if (s instanceof Property) r.add((Property)s);
    return r.toArray(new Property[0]);
  }

  public boolean equals(Object o) { return o instanceof Type && ((Type)o).cls == cls; }
  public int hashCode() { return cls.hashCode(); }
  public String toString() { return module + ":" + name; }

  final Class cls;
  final String module;
  final String name;
  private Slot[] slots;
}

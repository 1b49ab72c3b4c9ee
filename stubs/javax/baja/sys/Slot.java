// Stand-in for the host framework: a named slot of a type (frozen) or of one instance (dynamic).
package javax.baja.sys;

public abstract class Slot
{
  Slot(int flags, BFacets facets, boolean dynamic)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.dynamic = dynamic;
  }

  public String getName()
  {
    if (name == null && declaringClass != null) Sys.loadType(declaringClass).getSlots();
    return name;
  }

  public int getDefaultFlags() { return flags; }
  /**
   * Bare slot name here; the framework's version resolves a lexicon display name instead.
   */
  public String getDefaultDisplayName(Context cx) { return getName(); }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }
  public boolean isProperty() { return this instanceof Property; }
  public Property asProperty() { return (Property)this; }
  public String toString() { return getName(); }

  String name;
  int flags;
  BFacets facets;
  final boolean dynamic;
  Class declaringClass;
}

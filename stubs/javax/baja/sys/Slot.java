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
  public BFacets getFacets() { return facets; }
  public String getDefaultDisplayName(Context cx) { return getName(); }
  public Type getDeclaringType() { return declaringType; }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }
  public boolean isProperty() { return this instanceof Property; }
  public boolean isAction() { return this instanceof Action; }
  public boolean isTopic() { return this instanceof Topic; }
  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }
  public String toString() { return getName(); }

  String name;
  int flags;
  BFacets facets;
  final boolean dynamic;
  Type declaringType;
  Class declaringClass;
}

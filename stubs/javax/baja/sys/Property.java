// Stand-in for the host framework: a property slot with its default value.
package javax.baja.sys;

public final class Property
  extends Slot
{
  Property(int flags, BValue def, BFacets facets, boolean dynamic)
  {
    super(flags, facets, dynamic);
    this.def = def;
  }

  public BValue getDefaultValue() { return def; }

  /** The declared type: that of the default value. */
  public Type getType() { return def == null ? BValue.TYPE : def.getType(); }

  /** 0 boolean, 2 int, 3 long, 4 float, 5 double, 6 String, 7 any other value. */
  public int getTypeAccess()
  {
    if (def instanceof BBoolean) return 0;
    if (def instanceof BInteger) return 2;
    if (def instanceof BLong) return 3;
    if (def instanceof BFloat) return 4;
    if (def instanceof BDouble) return 5;
    if (def instanceof BString) return 6;
    return 7;
  }

  final BValue def;
}

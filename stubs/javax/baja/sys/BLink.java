// Stand-in for the host framework: a link from a source slot to a target slot of its parent.
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public BLink() {}

  public BLink(BComponent source, String sourceSlot, String targetSlot)
  {
    this.source = source;
    if (source.getHandleOrd() != null) set(sourceOrd, source.getHandleOrd());
    setString(sourceSlotName, sourceSlot);
    setString(targetSlotName, targetSlot);
  }

  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public String getTargetSlotName() { return getString(targetSlotName); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public BComponent getSourceComponent() { return source; }
  public BComponent getTargetComponent() { return getParentComponent(); }

  void parented(BComplex p, Property prop)
  {
    super.parented(p, prop);
    if (source == null && !getSourceOrd().isNull() && p instanceof BComponent)
      source = (BComponent)getSourceOrd().get(p);
    if (source != null) source.addKnob(this);
  }

  void unparented()
  {
    if (source != null) source.removeKnob(this);
    super.unparented();
  }

  /** Carries a value from the source to the target: an action is invoked, a property set. */
  void propagate(BValue value)
  {
    BComponent target = getTargetComponent();
    if (target == null || !getEnabled()) return;
    Slot slot = target.getSlot(getTargetSlotName());
    Action a = target.getAction(getTargetSlotName());
    if (a != null) target.invoke(a, value, null);
    else if (slot instanceof Property && value != null) target.set((Property)slot, value.newCopy(), null);
  }

  private BComponent source;

  public static final Type TYPE = Sys.loadType(BLink.class);
  public Type getType() { return TYPE; }
}

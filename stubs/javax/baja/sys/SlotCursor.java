// Stand-in for the host framework: walks the slots of one complex value.
package javax.baja.sys;

public final class SlotCursor
  implements Cursor
{
  SlotCursor(BComplex.Entry[] entries, Class slotClass)
  {
    this.entries = entries;
    this.slotClass = slotClass;
  }

  public boolean next()
  {
    while (++index < entries.length)
      if (slotClass == null || slotClass.isInstance(entries[index].slot)) return true;
    return false;
  }

  /** The next property whose value is an instance of the class. */
  public boolean next(Class valueClass)
  {
    while (next())
      if (valueClass.isInstance(entries[index].value)) return true;
    return false;
  }

  public boolean nextComponent() { return next(BComponent.class); }

  public Property property() { return (Property)entries[index].slot; }
  public BObject get() { return entries[index].value; }
  public BValue getValue() { return entries[index].value; }
  public Context getContext() { return null; }

  private final BComplex.Entry[] entries;
  private final Class slotClass;
  private int index = -1;
}

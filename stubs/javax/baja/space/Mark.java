// Stand-in for the host framework: components picked to be moved or copied together, with names.
package javax.baja.space;

import javax.baja.sys.*;

public class Mark
{
  public Mark(BComponent[] values, String[] names) { this.values = values; this.names = names; }

  public BObject[] getValues() { return values; }

  /** Moves each value under the container, by its name made unique there. */
  public void moveTo(BComponent container, Context cx)
  {
    for (int i = 0; i < values.length; ++i)
    {
      BComponent p = values[i].getParentComponent();
      if (p != null) p.remove(values[i]);
      container.add(names[i] + "?", values[i], 0, cx);
    }
  }

  private final BComponent[] values;
  private final String[] names;
}

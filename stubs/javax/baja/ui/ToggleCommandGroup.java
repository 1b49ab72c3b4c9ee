// Stand-in for the host framework: toggles of which one at a time is selected.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup
{
  public void add(ToggleCommand c) { c.group = this; members.add(c); }

  void select(ToggleCommand c)
  {
    for (ToggleCommand m : members) if (m != c) m.selected = false;
    selected(c);
  }

  /** Told when a member is selected. */
  protected void selected(ToggleCommand c) {}

  private final List<ToggleCommand> members = new ArrayList<>();
}

// Stand-in for the host framework: a command that is on or off; in a group, one is on.
package javax.baja.ui;

import javax.baja.sys.BModule;

public class ToggleCommand
  extends Command
{
  public ToggleCommand(BWidget owner, String label) { super(owner, label); }
  public ToggleCommand(BWidget owner, BModule module, String keyBase) { super(owner, module, keyBase); }

  /** Flips the state (a group member turns on), then runs doInvoke. */
  public CommandArtifact invoke() throws Exception
  {
    setSelected(group != null || !selected);
    return doInvoke(null);
  }

  public boolean isSelected() { return selected; }
  public void setSelected(boolean b)
  {
    selected = b;
    if (b && group != null) group.select(this);
  }

  boolean selected;
  ToggleCommandGroup group;
}

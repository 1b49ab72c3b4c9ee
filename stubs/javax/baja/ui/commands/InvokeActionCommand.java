// Stand-in for the host framework: a command that invokes an action of a component.
package javax.baja.ui.commands;

import javax.baja.sys.*;
import javax.baja.ui.*;

public class InvokeActionCommand
  extends Command
{
  public InvokeActionCommand(BWidget owner, BComponent target, Action action)
  {
    super(owner, action.getDefaultDisplayName(null));
    this.target = target;
    this.action = action;
  }

  public CommandArtifact doInvoke() throws Exception { target.invoke(action, target.getActionParameterDefault(action), null); return null; }

  private final BComponent target;
  private final Action action;
}

// Stand-in for the host framework: a button that runs its command.
package javax.baja.ui;

import javax.baja.sys.*;

public class BButton
  extends BWidget
{
  public BButton() {}
  public BButton(Command c) { command = c; }
  public void setCommand(Command c, boolean showLabel, boolean showIcon) { command = c; }
  public void setText(String t) { text = t; }
  public void setEnabled(boolean b) { enabled = b; }
  public Command command;
  public String text;
  public volatile boolean enabled = true;
  public static final Type TYPE = Sys.loadType(BButton.class);
  public Type getType() { return TYPE; }
}

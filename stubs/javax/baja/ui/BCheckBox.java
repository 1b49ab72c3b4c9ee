// Stand-in for the host framework: a check box.
package javax.baja.ui;

import javax.baja.sys.*;

public class BCheckBox
  extends BWidget
{
  /**
   * Ignores the text; the real box shows it.
   */
  public BCheckBox(String text, boolean selected) { this.selected = selected; }
  public boolean getSelected() { return selected; }
  public void setSelected(boolean b) { selected = b; }
  private boolean selected;
  public static final Type TYPE = Sys.loadType(BCheckBox.class);
  public Type getType() { return TYPE; }
}

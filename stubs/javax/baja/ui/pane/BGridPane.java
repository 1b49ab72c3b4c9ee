// Stand-in for the host framework: a pane of widgets in columns (added as slots; no layout here).
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.*;

public class BGridPane
  extends BWidget
{
  public BGridPane(int columns) {}
  public void setHalign(BHalign h) {}
  public void setValign(BValign v) {}
  public void setColumnAlign(BHalign h) {}
  public void setRowGap(int gap) {}
  public void setStretchColumn(int c) {}
  public void setUniformColumnWidth(boolean b) {}
  public static final Type TYPE = Sys.loadType(BGridPane.class);
  public Type getType() { return TYPE; }
}

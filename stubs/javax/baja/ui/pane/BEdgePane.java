// Stand-in for the host framework: a pane of a top, bottom, left, right and center widget.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BEdgePane
  extends BWidget
{
  public BEdgePane() {}
  public BEdgePane(BWidget top, BWidget bottom, BWidget left, BWidget right, BWidget center)
  {
    setTop(top); setBottom(bottom); setCenter(center);
  }

  public BWidget getTop() { return top; }
  public void setTop(BWidget w) { top = w; }
  public BWidget getBottom() { return bottom; }
  public void setBottom(BWidget w) { bottom = w; }
  public BWidget getCenter() { return center; }
  public void setCenter(BWidget w) { center = w; }

  private BWidget top, bottom, center;
  public static final Type TYPE = Sys.loadType(BEdgePane.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a widget of the desktop tool. Headless: it keeps its state
// (children as slots, values in fields) and draws nothing.
package javax.baja.ui;

import javax.baja.gx.Graphics;
import javax.baja.sys.*;

public class BWidget
  extends BComponent
{
  public void repaint() {}
  public void paint(Graphics g) {}
  public void computePreferredSize() {}
  public void setPreferredSize(double w, double h) { prefWidth = w; prefHeight = h; }
  /** Told when the view is left. */
  public void deactivated() {}

  public double prefWidth, prefHeight;
  public static final Type TYPE = Sys.loadType(BWidget.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a pane with a border around one widget.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.gx.*;
import javax.baja.ui.*;

public class BBorderPane
  extends BWidget
{
  /**
   * Border, insets and fill are ignored; the real pane draws them.
   */
  public BBorderPane(BWidget content, BBorder border, BInsets insets) { add("content", content); }
  public BBorderPane(BWidget content, BBorder border) { this(content, border, BInsets.DEFAULT); }
  public BBorderPane(BWidget content, double top, double right, double bottom, double left) { this(content, null, BInsets.make(top, right, bottom, left)); }
  public void setFill(BBrush fill) {}
  public static final Type TYPE = Sys.loadType(BBorderPane.class);
  public Type getType() { return TYPE; }
}

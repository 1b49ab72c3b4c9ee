// Stand-in for the host framework: a view of a component.
package javax.baja.workbench.view;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWbComponentView
  extends BWbView
{
  /** The widget whose components the view keeps subscribed (nothing to refresh here). */
  public void attach(BWidget w) {}
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);
  public Type getType() { return TYPE; }
}

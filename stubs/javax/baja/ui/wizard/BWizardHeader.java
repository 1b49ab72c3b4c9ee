// Stand-in for the host framework: the banner of a wizard step.
package javax.baja.ui.wizard;

import javax.baja.sys.*;
import javax.baja.gx.BImage;
import javax.baja.ui.BWidget;

public class BWizardHeader
  extends BWidget
{
  public BWizardHeader(BImage icon, String title, String description) { this.title = title; }
  public final String title;
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: an ord for the tool to go to.
package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.event.BMouseEvent;

public class HyperlinkInfo
{
  public HyperlinkInfo(BOrd ord) { this.ord = ord; }
  public HyperlinkInfo(BOrd ord, BMouseEvent event) { this(ord); }
  public final BOrd ord;
}

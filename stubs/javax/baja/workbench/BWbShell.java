// Stand-in for the host framework: the desktop tool's window; it keeps the ords it was sent to.
package javax.baja.workbench;

import javax.baja.sys.*;
import javax.baja.naming.BOrd;
import javax.baja.ui.*;

public class BWbShell
  extends BWidget
{
  public void hyperlink(BOrd ord) { hyperlinks.add(ord); }
  public void hyperlink(HyperlinkInfo info) { hyperlink(info.ord); }
  public final java.util.List<BOrd> hyperlinks = new java.util.concurrent.CopyOnWriteArrayList<>();
  public static final Type TYPE = Sys.loadType(BWbShell.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a view of the desktop tool: its content, in the one tool of this process.
package javax.baja.workbench.view;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.workbench.*;
import com.tridium.workbench.shell.BNiagaraWbShell;

public class BWbView
  extends BWbEditor
{
  /** A component is looked at through the tool's session (see BNiagaraWbShell.attach). */
  public void loadValue(BObject v, Context cx)
  {
    if (v instanceof BComponent) ((BNiagaraWbShell)getWbShell()).attach((BComponent)v);
    super.loadValue(v, cx);
  }

  public BWidget getContent() { return content; }
  public void setContent(BWidget w) { content = w; }
  public BWbShell getWbShell() { return BNiagaraWbShell.INSTANCE; }
  private BWidget content;
  public static final Type TYPE = Sys.loadType(BWbView.class);
  public Type getType() { return TYPE; }
}

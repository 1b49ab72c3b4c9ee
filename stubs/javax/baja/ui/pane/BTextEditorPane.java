// Stand-in for the host framework: a multi-line text pane.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BTextEditorPane
  extends BWidget
{
  /**
   * Rows, columns and editability are ignored; the real pane uses them.
   */
  public BTextEditorPane(String text, int rows, int columns, boolean editable) { this.text = text; }
  public String getText() { return text; }
  public void setText(String t) { text = t; }
  private volatile String text;
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a one-line text field.
package javax.baja.ui;

import javax.baja.sys.*;

public class BTextField
  extends BWidget
{
  public BTextField(String text) { this.text = text; }
  public String getText() { return text; }
  public void setText(String t) { text = t; }
  private String text;
  public static final Type TYPE = Sys.loadType(BTextField.class);
  public Type getType() { return TYPE; }
}

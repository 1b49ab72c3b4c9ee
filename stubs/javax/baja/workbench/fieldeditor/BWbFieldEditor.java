// Stand-in for the host framework: an editor of one value. Headless: code sets the edited value with loadValue.
package javax.baja.workbench.fieldeditor;

import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;

public class BWbFieldEditor
  extends BWbEditor
{
  public static BWbFieldEditor makeFor(BObject v) { return makeFor(v, null); }
  public static BWbFieldEditor makeFor(BObject v, Context cx) { return new BWbFieldEditor(); }
  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);
  public Type getType() { return TYPE; }
}

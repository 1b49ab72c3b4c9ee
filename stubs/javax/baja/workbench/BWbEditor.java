// Stand-in for the host framework: a widget that edits a value: loadValue, then saveValue gives the (edited) value.
package javax.baja.workbench;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWbEditor
  extends BWidget
{
  public static final Action setModified = newAction(0, null);
  public void doSetModified() { modified = true; }
  public boolean isModified() { return modified; }

  public void loadValue(BObject v, Context cx)
  {
    value = v;
    context = cx;
    try { doLoadValue(v, cx); } catch (Exception e) { throw new BajaRuntimeException(e); }
  }
  protected void doLoadValue(BObject v, Context cx) throws Exception {}

  public BObject saveValue() throws Exception { return saveValue(context); }
  public BObject saveValue(Context cx) throws Exception { return value = doSaveValue(value, cx); }
  protected BObject doSaveValue(BObject v, Context cx) throws CannotSaveException, Exception { return v; }

  public BObject getCurrentValue() { return value; }
  public Context getCurrentContext() { return context; }
  public boolean isReadonly() { return readonly; }
  public void setReadonly(boolean b) { readonly = b; }

  private volatile BObject value;
  private Context context;
  private boolean modified, readonly;
  public static final Type TYPE = Sys.loadType(BWbEditor.class);
  public Type getType() { return TYPE; }
}

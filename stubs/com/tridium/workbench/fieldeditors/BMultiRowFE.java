// Stand-in for the host framework: a field editor of one row widget per entry of a value; saving builds the
// value back from the rows.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public abstract class BMultiRowFE
  extends BWbFieldEditor
{
  protected void doLoadValue(BObject v, Context cx) throws Exception
  {
    rows.clear();
    for (Object r : makeRowValues(v, cx)) rows.add(addRowWidget(this, r, cx));
  }

  protected BObject doSaveValue(BObject v, Context cx) throws Exception { return makeSaveValue(rows.toArray(new BWidget[0]), v, cx); }

  protected abstract Object[] makeRowValues(BObject v, Context cx) throws Exception;
  protected abstract BObject makeSaveValue(BWidget[] rows, BObject old, Context cx) throws CannotSaveException, Exception;
  protected abstract BWidget addRowWidget(BWidget parent, Object row, Context cx);

  /** The widget of that name at any depth below w. */
  public BWidget findWidget(BWidget w, String name)
  {
    if (w.get(name) instanceof BWidget) return (BWidget)w.get(name);
    for (BComponent k : w.getChildComponents())
    {
      BWidget f = k instanceof BWidget ? findWidget((BWidget)k, name) : null;
      if (f != null) return f;
    }
    return null;
  }

  public void lockModifiedState() { locked = true; }
  public void unlockModifiedState() { locked = false; }
  public void doSetModified() { if (!locked) super.doSetModified(); }

  private final java.util.List<BWidget> rows = new java.util.ArrayList<>();
  private boolean locked;
  public static final Type TYPE = Sys.loadType(BMultiRowFE.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a column of a manager's table or of its discovered rows.
// Flags: EDITABLE (1): the edit dialog saves the column's cell; UNSEEN (2): hidden at first.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public abstract class MgrColumn
{
  public static final int EDITABLE = 1, UNSEEN = 2;

  public MgrColumn(String name, int flags) { this.name = name; this.flags = flags; }

  public String getDisplayName() { return name; }
  public int getFlags() { return flags; }
  public BAbstractManager getManager() { return manager; }

  /** The column's value of a row (a component, or a discovered object). */
  public abstract Object get(Object row);
  public String toDisplayString(Object row, Object value, Context cx) { return value == null ? "" : value instanceof BObject ? ((BObject)value).toString(cx) : value.toString(); }

  /** The cell an edit row starts with; null when the column has none. */
  public BValue load(MgrEditRow row) { return null; }
  /** Writes the edited cell to the row's target. */
  public void save(MgrEditRow row, BValue value, Context cx) {}

  public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor current)
  {
    BWbFieldEditor e = current instanceof BWbFieldEditor ? (BWbFieldEditor)current : BWbFieldEditor.makeFor(rows[0].getCell(col));
    e.loadValue(rows[0].getCell(col), null);
    return e;
  }

  public void fromEditor(MgrEditRow[] rows, int col, BWbEditor editor) throws Exception
  {
    BValue v = (BValue)editor.saveValue();
    for (MgrEditRow r : rows) r.setCell(col, v);
  }

  static MgrColumn[] own(MgrColumn[] cols, BAbstractManager m)
  {
    for (MgrColumn c : cols) c.manager = m;
    return cols;
  }

  private final String name;
  private final int flags;
  private BAbstractManager manager;

  public static class Path extends MgrColumn
  {
    public Path(int flags) { super("Path", flags); }
    public Object get(Object row) { return ((BComponent)row).toPathString(); }
  }

  /** The row's name; the edit row's name is its cell. */
  public static class Name extends MgrColumn
  {
    public Name() { this(0); }
    public Name(int flags) { super("Name", flags); }
    public Object get(Object row) { return ((BComponent)row).getName(); }
    public BValue load(MgrEditRow row) { return BString.make(row.getName()); }
    public void save(MgrEditRow row, BValue value, Context cx) { row.setName(value.toString()); }
  }

  public static class Type extends MgrColumn
  {
    public Type(int flags) { super("Type", flags); }
    public Object get(Object row) { return ((BObject)row).getType().getDisplayName(null); }
  }

  public static class ToString extends MgrColumn
  {
    public ToString(String name, int flags) { super(name, flags); }
    public Object get(Object row) { return row.toString(); }
  }

  /** A value down a path of properties from the row. */
  public static class PropPath extends MgrColumn
  {
    public PropPath(String name, Property[] path, int flags) { super(name, flags); this.path = path; }
    public PropPath(Property[] path, int flags) { this(path[path.length - 1].getDefaultDisplayName(null), path, flags); }

    public Object get(Object row) { return value((BComplex)row, path.length); }
    public BValue load(MgrEditRow row) { BValue v = value(row.getTarget(), path.length); return v == null ? null : v.newCopy(); }
    public void save(MgrEditRow row, BValue value, Context cx) { ((BComplex)value(row.getTarget(), path.length - 1)).set(path[path.length - 1], value, cx); }

    private BValue value(BComplex c, int n)
    {
      BValue v = c;
      for (int i = 0; i < n && v instanceof BComplex; ++i) v = ((BComplex)v).get(path[i]);
      return v;
    }

    private final Property[] path;
  }

  public static class Prop extends PropPath
  {
    public Prop(String name, Property prop, int flags) { super(name, new Property[] { prop }, flags); }
    public Prop(Property prop, int flags) { super(new Property[] { prop }, flags); }
    public Prop(Property prop) { this(prop, 0); }
  }
}

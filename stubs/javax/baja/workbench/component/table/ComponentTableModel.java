// Stand-in for the host framework: the columns of a component table.
package javax.baja.workbench.component.table;

import javax.baja.sys.*;

public class ComponentTableModel
{
  public abstract static class Column
  {
    protected Column(String name) { this.name = name; }
    public abstract Object get(BComponent row);
    public final String name;
  }

  public static class PropertyColumn
    extends Column
  {
    public PropertyColumn(String name, Property prop) { super(name); this.prop = prop; }
    public Object get(BComponent row) { return row.get(prop); }
    private final Property prop;
  }
}

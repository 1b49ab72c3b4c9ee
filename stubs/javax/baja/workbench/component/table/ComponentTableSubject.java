// Stand-in for the host framework: the rows of a component table a command acts on.
package javax.baja.workbench.component.table;

import javax.baja.sys.BComponent;

public class ComponentTableSubject
{
  public ComponentTableSubject(BComponent[] rows) { this.rows = rows; }
  public int size() { return rows.length; }
  public BComponent get(int i) { return rows[i]; }
  private final BComponent[] rows;
}

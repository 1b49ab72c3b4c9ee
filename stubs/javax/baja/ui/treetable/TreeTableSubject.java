// Stand-in for the host framework: the rows a tree table's command acts on.
package javax.baja.ui.treetable;

public class TreeTableSubject
{
  public TreeTableSubject(Object[] rows) { this.rows = rows; }
  public int size() { return rows.length; }
  public Object get(int i) { return rows[i]; }
  private final Object[] rows;
}

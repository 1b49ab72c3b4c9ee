// Stand-in for the host framework: the columns of a table, in order.
package javax.baja.collection;

public class ColumnList
{
  public ColumnList(String[] names)
  {
    cols = new Column[names.length];
    for (int i = 0; i < names.length; ++i) cols[i] = new Column(i, names[i]);
  }

  public int size() { return cols.length; }
  public Column get(int i) { return cols[i]; }

  private final Column[] cols;
}

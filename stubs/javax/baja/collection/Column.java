// Stand-in for the host framework: a named column of a table.
package javax.baja.collection;

public class Column
{
  public Column(int index, String name) { this.index = index; this.name = name; }

  public int getIndex() { return index; }
  public String getName() { return name; }
  public String toString() { return name; }

  private final int index;
  private final String name;
}

// Stand-in for the host framework: a collection of rows with named columns.
package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BITable
  extends BICollection
{
  ColumnList getColumns();
  int size();
  /** The cell of that row and column. */
  BObject get(int row, Column col);

  Type TYPE = Sys.loadType(BITable.class);
}

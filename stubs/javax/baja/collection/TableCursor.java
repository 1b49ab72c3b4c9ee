// Stand-in for the host framework: a cursor over a table's rows; get() is the row's object.
package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

public interface TableCursor
  extends Cursor
{
  BObject get(Column col);
  /** The cell's text; null for an empty cell. */
  default String getString(Column col) { BObject v = get(col); return v == null ? null : v.toString(); }
}

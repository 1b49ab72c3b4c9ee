// Stand-in for the host framework: a table whose cells are all plain data values (simples).
package com.tridium.data;

import com.tridium.collection.BRowTable;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;

public final class BToDataTable
{
  /** A copy of the table; a cell that is not a simple becomes its text. */
  public static BITable toDataTable(BITable t)
  {
    ColumnList c = t.getColumns();
    String[] names = new String[c.size()];
    for (int i = 0; i < names.length; ++i) names[i] = c.get(i).getName();
    BRowTable r = new BRowTable(names);
    for (int row = 0; row < t.size(); ++row)
    {
      BObject[] cells = new BObject[names.length];
      for (int i = 0; i < names.length; ++i)
      {
        BObject v = t.get(row, c.get(i));
        cells[i] = v == null || v instanceof BSimple ? v : BString.make(v.toString());
      }
      r.add(null, cells);
    }
    return r;
  }
}

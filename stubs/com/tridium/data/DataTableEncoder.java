// Stand-in for the host framework: writes a data table: the column names, then each row's cells
// as type spec and text ("" for an empty cell).
package com.tridium.data;

import java.io.DataOutputStream;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

public final class DataTableEncoder
{
  public static void encode(BITable t, DataOutputStream out, Context cx) throws Exception
  {
    ColumnList c = t.getColumns();
    out.writeInt(c.size());
    for (int i = 0; i < c.size(); ++i) out.writeUTF(c.get(i).getName());
    out.writeInt(t.size());
    for (int row = 0; row < t.size(); ++row)
      for (int i = 0; i < c.size(); ++i)
      {
        BObject v = t.get(row, c.get(i));
        out.writeUTF(v == null ? "" : v.getType().toString());
        if (v != null) out.writeUTF(((BSimple)v).encodeToString());
      }
    out.flush();
  }
}

// Stand-in for the host framework: reads a table written by DataTableEncoder.
package com.tridium.data;

import java.io.DataInputStream;

import com.tridium.collection.BRowTable;

import javax.baja.collection.BITable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;

public final class DataTableDecoder
{
  public static BITable decode(DataInputStream in) throws Exception
  {
    String[] names = new String[in.readInt()];
    for (int i = 0; i < names.length; ++i) names[i] = in.readUTF();
    BRowTable t = BRowTable.make(names);
    for (int rows = in.readInt(); rows > 0; --rows)
    {
      BObject[] cells = new BObject[names.length];
      for (int i = 0; i < names.length; ++i)
      {
        String spec = in.readUTF();
        if (!spec.isEmpty()) cells[i] = ((BSimple)Sys.getType(spec).getInstance()).decodeFromString(in.readUTF());
      }
      t.add(null, cells);
    }
    return t;
  }
}

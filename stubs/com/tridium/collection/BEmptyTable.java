// Stand-in for the host framework: a table of no columns and no rows.
package com.tridium.collection;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEmptyTable
  extends BRowTable
{
  public BEmptyTable() { super(new String[0]); }

  public static final Type TYPE = Sys.loadType(BEmptyTable.class);
  public Type getType() { return TYPE; }
}

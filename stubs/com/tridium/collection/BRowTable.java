// Stand-in for the host framework: a table held in memory: for each row its object (the component
// or record it was made from; null when decoded) and its cells.
package com.tridium.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRowTable
  extends BObject
  implements BITable
{
  public BRowTable(String[] columns) { cols = new ColumnList(columns); }

  /** A table of those columns; with none, a BEmptyTable (a query answer of no columns is one). */
  public static BRowTable make(String[] columns) { return columns.length == 0 ? new BEmptyTable() : new BRowTable(columns); }

  public void add(BObject row, BObject[] cells) { rows.add(row); this.cells.add(cells); }

  public ColumnList getColumns() { return cols; }
  public int size() { return rows.size(); }
  public BObject get(int row, Column col) { return cells.get(row)[col.getIndex()]; }

  public TableCursor cursor()
  {
    return new TableCursor()
    {
      public boolean next() { return ++i < size(); }
      public BObject get() { return rows.get(i); }
      public BObject get(Column col) { return BRowTable.this.get(i, col); }
      public Context getContext() { return null; }
      int i = -1;
    };
  }

  private final ColumnList cols;
  private final List<BObject> rows = new ArrayList<>();
  private final List<BObject[]> cells = new ArrayList<>();

  public static final Type TYPE = Sys.loadType(BRowTable.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: the dialog that edits a BQL query on a station; the answer comes
// from code (BDialog.ask: OK keeps the query, an ord replaces it, none cancels).
package com.tridium.workbench.bql.builder;

import javax.baja.sys.*;
import javax.baja.naming.BOrd;
import javax.baja.ui.*;

public class BBqlQueryBuilder
  extends BWidget
{
  public BBqlQueryBuilder(BStation station, BOrd query, boolean readonly) { this.query = query; }

  /** The query chosen; null on cancel. */
  public BOrd open(BWidget owner) { return (BOrd)BDialog.ask(query); }

  private final BOrd query;
  public static final Type TYPE = Sys.loadType(BBqlQueryBuilder.class);
  public Type getType() { return TYPE; }
}

/*
 * The constructor builds one table with four property columns whose headings come from the bajaui
 * lexicon. Each doLoadValue then reloads that same table with the new component and context
 * instead of creating a new table.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxServerConnection;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The ServerConnectionsSummary displays the fox server connections of
 * the loaded component as a BComponentTable.
 *
 */
public class BServerConnectionsSummary
  extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerConnectionsSummary.class);
  
  public BServerConnectionsSummary()
  {
    UiLexicon lex = UiLexicon.bajaui();
    // Each column reads one BFoxServerConnection property from every row component: last login
    // address, last login username, last connect time and last login app.
    table = new BComponentTable(new ComponentTableModel.Column[]
                    {
                      new ComponentTableModel.PropertyColumn(lex.getText("address"),
                                                             BFoxServerConnection.lastLoginAddress),
                      new ComponentTableModel.PropertyColumn(lex.getText("user"),
                                                             BFoxServerConnection.lastLoginUsername),
                      new ComponentTableModel.PropertyColumn(lex.getText("connectTime"),
                                                             BFoxServerConnection.lastConnectTime),
                      new ComponentTableModel.PropertyColumn(lex.getText("application"),
                                                             BFoxServerConnection.lastLoginApp)
                    });
    // The table is attached to this view and also set as its content, so the same instance is both
    // a child and what the view displays.
    attach(table);
    setContent(table);
  }
  
  public void doLoadValue(BObject object, Context context)
  {
    // The cast means the loaded object must be a BComponent; anything else raises
    // ClassCastException.
    table.load((BComponent)object, context);
  }
  
  private BComponentTable table;
}

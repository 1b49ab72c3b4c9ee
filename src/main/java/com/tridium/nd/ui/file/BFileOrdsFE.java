/*
 * Edits a BSimpleMap of local file ords to remote file ords as a stack of two-field rows.
 * makeRowValues turns the map into Pair entries. addRowWidget builds one bordered grid per entry,
 * or an empty one for null, holding two named field editors. makeSaveValue finds those editors by
 * name and rebuilds an insertion-ordered map, so the names "localOrdFe" and "remoteOrdFe" must
 * match in both methods. started and descendantsStarted bracket child startup so that loading
 * values does not mark this editor modified.
 */
package com.tridium.nd.ui.file;

import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.fieldeditors.BMultiRowFE;

import java.util.LinkedHashMap;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFileOrdsFE FieldEditor extends BMultiRowFE. It edits a map of
 * local file ords to remote file ords, one row per pair.
 *
 */
public final class BFileOrdsFE
  extends BMultiRowFE
{  
  public static final Type TYPE = Sys.loadType(BFileOrdsFE.class);
  
  public final Type getType() { return TYPE; }

  /**
   * Row value made by makeRowValues and read back by addRowWidget; it holds one key and value pair
   * from the map.
   */
  private static class Pair
  {
    private BOrd localOrd;
    private BOrd remoteOrd;
  }
        
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BFileOrdsFE.class);

////////////////////////////////////////////////////////////////
// Protected API
////////////////////////////////////////////////////////////////    

  /**
   * Make the row values
   */
  final protected Object[] makeRowValues(BObject value, Context cx)
    throws Exception
  { 
    // The value must be a BSimpleMap whose keys and values are BOrds, or these casts throw
    // ClassCastException; an empty map yields a zero-length array.
    BSimpleMap map = (BSimpleMap)value;

    BSimple[] keys = map.list();
    Pair[] pairs = new Pair[keys.length];
    
    for(int i=0; i<pairs.length; i++)
    {
      pairs[i] = new Pair();
      pairs[i].localOrd = (BOrd)keys[i];
      pairs[i].remoteOrd = (BOrd)map.get(keys[i]);
    }
    return pairs;
  }

  /**
   * Make the save value
   */
  final protected BObject makeSaveValue(BWidget[] rowWidgets, BObject oldValue, Context cx)
    throws CannotSaveException, Exception
  {
    BWbFieldEditor localOrdFe;
    BWbFieldEditor remoteOrdFe;

    // A LinkedHashMap keeps entries in row order; if two rows share a local ord, the entry stays
    // at the first row's position but takes the later row's remote ord.
    LinkedHashMap map = new LinkedHashMap();
    for(int i=0; i<rowWidgets.length; i++)
    {
      localOrdFe = (BWbFieldEditor) findWidget(rowWidgets[i], "localOrdFe");
      remoteOrdFe = (BWbFieldEditor) findWidget(rowWidgets[i], "remoteOrdFe");
      BOrd localOrd = (BOrd)localOrdFe.saveValue(cx);
      
      // The remote side is edited as a BString, so its text becomes an ord only here.
      BOrd remoteOrd = BOrd.make(remoteOrdFe.saveValue(cx).toString());
      
      // A row with either side left null is dropped instead of being saved as a partial entry.
      if(!localOrd.isNull() && !remoteOrd.isNull())
      {
        map.put(localOrd, remoteOrd);
      }
    }
    return BSimpleMap.make(map);
  }
  
  /**
   * Add a row of widgets to the parent widget. The entry passed in
   * will either be null (for empty rows) or an object created in makeRowValues.
   */
  final protected BWidget addRowWidget(
    BWidget parentWidget, // widget to add row to
    Object entry,         // value of row
    Context cx)
  {
    BOrd localOrd  = BOrd.NULL;
    BOrd remoteOrd = BOrd.NULL;
    
    if(entry != null)
    {
      localOrd  = ((Pair)entry).localOrd;
      remoteOrd  = ((Pair)entry).remoteOrd;
    }
    
    // Only the local side gets an ord editor; the remote side is a plain string editor.
    BWbFieldEditor localOrdFe = BWbFieldEditor.makeFor(BOrd.NULL);
    
    BWbFieldEditor remoteOrdFe = BWbFieldEditor.makeFor(BString.DEFAULT);
    
    // The targetType facet of baja:AbstractFile reaches the ord editor through the load context,
    // while the remote editor only gets a field width of 60.
    localOrdFe.
        loadValue(localOrd, 
                  new BasicContext(cx, 
                                   BFacets.make("targetType", BString.make("baja:AbstractFile"))));
    
    remoteOrdFe.loadValue(remoteOrd, 
                new BasicContext(cx, 
                                 BFacets.make("fieldWidth", BInteger.make(60))));
    
    // Two-column grid holding a label and then its editor on each line; the names given to the
    // editors are what makeSaveValue looks up.
    BGridPane pane = new BGridPane(2);
    pane.add(null, new BLabel(lex.getText("fileOrdsFe.localFile")));
    pane.add("localOrdFe", localOrdFe);
    pane.add(null, new BLabel(lex.getText("fileOrdsFe.remoteFile")));
    pane.add("remoteOrdFe", remoteOrdFe);

    BBorder border = BBorder.make(0.0, 0, BBrush.NULL, 0.0, 0, BBrush.NULL, 1.0, 4, BColor.black.toBrush(), 0.0, 0,
        BBrush.NULL);
    localOrdFe.setReadonly(isReadonly());
    remoteOrdFe.setReadonly(isReadonly());
    
    // Forwarding each child's setModified to this editor makes an edit in either field mark the
    // whole map as modified.
    linkTo(localOrdFe, BWbFieldEditor.setModified, setModified);
    linkTo(remoteOrdFe, BWbFieldEditor.setModified, setModified);
    
    BWidget w = new BBorderPane(pane, border, BInsets.make(0, 0, 3, 0));
    parentWidget.add(null, w);
    return w;
  }
  
  /**
   * Don't let the first FE being started mark us as dirty.  
   */
  public final void started() throws Exception
  {
    lockModifiedState();
  }
  
  /**
   * Once all descendants have started, release the lock on the
   * modified state.
   */
  public final void descendantsStarted() throws Exception
  {
    unlockModifiedState();
  } 
}

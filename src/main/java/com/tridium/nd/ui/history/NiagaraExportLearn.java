/*
 * Adds export-side discovery to the archive manager: it takes the base discovery list, removes
 * entries that belong to the target station, matches discovered histories against existing export
 * components and fills new rows with a default name and a shorthand id. getDiscovery stores
 * parentStationName, which isExisting and toRow later pass to toShorthand, so discovery must run
 * before those two give meaningful matches or names. A system tags column is appended to the learn
 * table.
 */
package com.tridium.nd.ui.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import java.util.ArrayList;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportLearn;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * NiagaraExportLearn provides export specific discovery for
 * the ArchiveManager.
 *
 */
public class NiagaraExportLearn extends ExportLearn
{

  public NiagaraExportLearn(BHistoryExportManager manager)
  {
    super(manager);
  }

  public Object[] getDiscovery(BComponent target)
  {
    Object[] discovered = super.getDiscovery(target);
    BNiagaraStation station = NiagaraImportLearn.getStation(target);
    String targetStationName = station.getName();

    // find the parent station for trimming long ids below
    parentStationName = null;
    if (station != null)
    {
      for(BComplex parent=station.getParent(); parent != null; parent = parent.getParent())
      {
        if (parent instanceof BStation)
        {
          parentStationName = ((BStation)parent).getStationName();
          break;
        }
      }
    }

    // first see if we don't have to post process
    boolean needFilter = false;
    // First pass only checks whether any device or history is named for the target station; if
    // none is, the base array is returned unchanged without copying.
    for (int i = 0; i<discovered.length; ++i)
    {
        if (discovered[i] instanceof BHistoryDevice)
        {
          BHistoryDevice dev = (BHistoryDevice)discovered[i];
          if (dev.getDeviceName().equals(targetStationName))
          {
            needFilter = true;
            break;
          }
        }
        else if (discovered[i] instanceof BIHistory)
        {
          BIHistory history = (BIHistory)discovered[i];
          if (history.getId().getDeviceName().equals(targetStationName))
          {
            needFilter = true;
            break;
          }
        }
    }

    // no device or self history, it's just a list of histories
    if (!needFilter) return discovered;

    // postprocess and remove ourself from the discovery list
    ArrayList<Object> result = new ArrayList<>(discovered.length);
    // Second pass keeps only devices and histories from other stations, e.g. [devA, devTarget,
    // devB] becomes [devA, devB]; any entry that is neither a device nor a history is also dropped
    // here.
    for (int i = 0; i<discovered.length; ++i)
    {
        if (discovered[i] instanceof BHistoryDevice)
        {
          BHistoryDevice dev = (BHistoryDevice)discovered[i];
          if (!dev.getDeviceName().equals(targetStationName))
            result.add(dev);
        }
        else if (discovered[i] instanceof BIHistory)
        {
          BIHistory history = (BIHistory)discovered[i];
          if (!history.getId().getDeviceName().equals(targetStationName))
            result.add(history);
        }
    }

    return result.toArray();
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  public boolean isExisting(Object discovery, BComponent component)
  {
    // Only history discoveries can match, and only against export components.
    if (!(discovery instanceof BIHistory)) return false;
    if (!(component instanceof BHistoryExport)) return false;
    BIHistory h = (BIHistory)discovery;

    // A system export matches by tag patterns rather than by id: no config, an empty or null
    // pattern list, or a list that parses to no patterns gives false.
    if (component instanceof BNiagaraSystemHistoryExport)
    {
      BHistoryConfig config = h.getConfig();
      if (config == null) return false;
      String list = ((BNiagaraSystemHistoryExport)component).getSystemTagPatterns();
      if (list == null || list.length() < 1) return false;
      PatternFilter[] patterns = PatternFilter.parseList(list);
      return (patterns.length > 0 &&
              BLocalHistoryDatabase.acceptSystemTags(config, patterns));
    }

    BHistoryExport exp = (BHistoryExport)component;
    BHistoryId id = h.getId();
    BHistoryId expId = exp.getHistoryId();
    // Matches either the full id or its shorthand relative to the parent station, so exports
    // stored in either form are recognised.
    return id.equals(expId) || expId.equals(id.toShorthand(parentStationName));
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception
  {
    BIHistory history = (BIHistory)discovery;
    BHistoryId id = history.getId();
    // Builds the default name from the shorthand string: a leading "^" becomes lexLocal plus "_",
    // otherwise the first character is dropped, and every "/" becomes "_". For example "/x/y"
    // yields "x_y", and "^x/y" yields lexLocal + "_x_y".
    BHistoryId shorthandId = id.toShorthand(parentStationName);
    String name = shorthandId.toString();

    // replace a leading ^ with the local prefix, otherwise drop the leading separator
    if (name.startsWith("^", 0))
    {
      name = lexLocal+'_'+name.substring(1);
    }
    else name = name.substring(1);

    name = name.replace('/', '_');
    row.setDefaultName(name);
    // Stores the shorthand id in the model's id column, the column NiagaraExportModel swaps for
    // its own descriptor column.
    row.setCell(((ArchiveModel)getManager().getModel()).idCol, shorthandId);
  }

  protected MgrColumn[] makeColumns()
  {
    // Appends the system tags column after the base columns; a null base array yields a one-column
    // array.
    MgrColumn[] cols = super.makeColumns();
    int size = cols != null?cols.length:0;
    MgrColumn[] newCols = new MgrColumn[size+1];
    for (int i=0; i<size; ++i)
    {
        newCols[i] = cols[i];
    }
    newCols[size] = new NiagaraImportLearn.SystemTagColumn();
    return newCols;
  }

  /**
   * Set only by getDiscovery; null before the first discovery.
   */
  String parentStationName;

  static Lexicon lex = Lexicon.make(BNiagaraHistoryExportManager.class);

  /**
   * Loaded once per class from the export manager's lexicon; used as the name prefix for "^"
   * shorthand ids.
   */
  static String lexLocal = lex.getText("historyExportManager.local");

}

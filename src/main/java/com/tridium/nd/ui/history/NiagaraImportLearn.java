/*
 * Adds import-side discovery to the archive manager. load records the target station's name and
 * builds a FoxSessionSupport from the target's session; getDiscovery asks the manager for a Fox
 * session, resolves the remote history space, lists its devices with their names as sort keys and
 * drops the device named for the target's own station. toTypes, isExisting and toRow then map
 * discovered histories onto BNiagaraHistoryImport rows. load must run before the other calls,
 * since they read sessionSupport and deviceName.
 */
package com.tridium.nd.ui.history;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;
import com.tridium.nd.ui.FoxSessionSupport;

import java.util.ArrayList;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.HistoryLearn;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraImportLearn provides import specific discovery for
 * the ArchiveManager.
 *
 */
public class NiagaraImportLearn extends HistoryLearn
{

  public NiagaraImportLearn(BHistoryImportManager manager)
  {
    super(manager);
  }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  public void load(BComponent target)
  {
    super.load(target);
    // deviceName is the shorthand base that isExisting and toRow pass to toShorthand.
    this.deviceName = getStation(target).getName();

    BISession session = target.getSession();
    // A target whose session is not a Fox session still gets a FoxSessionSupport, built with a
    // null session.
    if (session instanceof BFoxSession)
    {
      this.sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)session);
    }
    else
    {
      this.sessionSupport = new FoxSessionSupport(getManager(), null);
    }
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  public Object[] getDiscovery(BComponent target)
  {
    BHistorySpace space = null;
    BNiagaraStation station = getStation(target);
    // The session is cached on the manager, so repeated discoveries reuse it; a null session
    // yields null rather than an empty list.
    BFoxSession session = ((BNiagaraHistoryImportManager)getManager()).openFoxSession(sessionSupport, station);
    if (session == null) return null;

    // get history db from station
    BOrd spaceOrd = BOrd.make("history:");
    try
    {
      // An unresolvable history space leaves space null and gives an empty result; other
      // exceptions propagate.
      space = (BHistorySpace)spaceOrd.resolve(session).get();
    }
    catch(UnresolvedException e)
    {
    }
    if (space == null)
    {
      return new Object[0];
    }

    BHistoryDevice[] devs = space.listDevices();
    if (devs != null)
    {
      String[] devNames = new String[devs.length];
      for(int i=0; i<devNames.length; ++i) devNames[i] = devs[i].getDeviceName();
      // Device names are collected in the same order as devs and passed with it to SortUtil as
      // sort keys.
      SortUtil.sort(devNames, devs);
    }
    Object[] discovered = (devs == null) ? new Object[0] : devs;

    // first see if we don't have to post process
    String targetStationName = ((BFoxSession)target.getSession()).getStationName();
    boolean needFilter = false;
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
    // Keeps devices and histories from other stations; an entry of any other kind is dropped once
    // filtering is needed.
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

  public MgrTypeInfo[] toTypes(Object discovery)
  {
    // Every history discovery creates a BNiagaraHistoryImport; other discoveries use the base
    // types.
    if (discovery instanceof BIHistory)
    {
      return new MgrTypeInfo[] { MgrTypeInfo.make(BNiagaraHistoryImport.TYPE) };
    }
    return super.toTypes(discovery);
  }

  public boolean isExisting(Object discovery, BComponent component)
  {
    if (!(discovery instanceof BIHistory)) return false;
    if (!(component instanceof BHistoryImport)) return false;
    BIHistory h = (BIHistory)discovery;

    // A system import matches by tag patterns rather than id: no config, an empty or null pattern
    // list, or no parsed patterns gives false.
    if (component instanceof BNiagaraSystemHistoryImport)
    {
      BHistoryConfig config = h.getConfig();
      if (config == null) return false;
      String list = ((BNiagaraSystemHistoryImport)component).getSystemTagPatterns();
      if (list == null || list.length() < 1) return false;
      PatternFilter[] patterns = PatternFilter.parseList(list);
      return (patterns.length > 0 &&
              BLocalHistoryDatabase.acceptSystemTags(config, patterns));
    }

    BHistoryImport imp = (BHistoryImport)component;
    BHistoryId id = h.getId();
    BHistoryId impId = imp.getHistoryId();
    // Matches the full id or its shorthand relative to deviceName, so imports stored in either
    // form are recognised.
    return id.equals(impId) || impId.equals(id.toShorthand(deviceName));
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception
  {
    BIHistory history = (BIHistory)discovery;
    BHistoryId id = history.getId();
    BHistoryId shorthandId = id.toShorthand(deviceName);
    String name = shorthandId.toString();

    // replace a leading ^ with the remote prefix, otherwise drop the leading separator
    if (name.startsWith("^", 0))
    {
      // Same naming as the export learn but with the remote prefix: "^a/b" becomes lexRemote +
      // "_a_b", "/a/b" becomes "a_b".
      name = lexRemote+'_'+name.substring(1);
    }
    else name = name.substring(1);

    name = name.replace('/', '_');
    row.setDefaultName(name);
    row.setCell(((ArchiveModel)getManager().getModel()).idCol, shorthandId);
  }

  static BNiagaraStation getStation(BComponent target)
  {
    // The walk starts at the target itself, so a target that is a BNiagaraStation returns itself;
    // null when no ancestor is one.
    for(BComplex parent=target; parent != null; parent = parent.getParent())
    {
      if (parent instanceof BNiagaraStation) return (BNiagaraStation)parent;
    }
    return null;
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] cols = super.makeColumns();
    int size = cols != null?cols.length:0;
    MgrColumn[] newCols = new MgrColumn[size+1];
    for (int i=0; i<size; ++i)
    {
        newCols[i] = cols[i];
    }
    // Shared with NiagaraExportLearn, which appends the same column.
    newCols[size] = new SystemTagColumn();
    return newCols;
  }

  FoxSessionSupport sessionSupport;
  String deviceName;

  static Lexicon lex = Lexicon.make(BNiagaraHistoryImportManager.class);
  static Lexicon histLex = Lexicon.make("history");
  static String lexRemote = lex.getText("historyImportManager.remote");

  /**
   * Learn-table column showing a history's system tags from its config; rows that are not
   * histories or have no config show an empty string.
   */
  static class SystemTagColumn extends MgrColumn
  {
    SystemTagColumn()
    {
      this(histLex.getText("historyExtManager.systemTags"));
    }

    SystemTagColumn(String name)
    {
      super(name, 1);
    }

    public Object get(Object row)
    {
      if (row instanceof BIHistory)
      {
        BHistoryConfig c = ((BIHistory)row).getConfig();
        if (c != null) return c.getSystemTags();
      }
      return "";
    }
  }

}

/*
 * Imports in one run every remote history whose config's system tags match the patterns parsed
 * from systemTagPatterns. importHistories first checks the patterns and the local history
 * database. It then walks each device and history in the space of the client history channel to
 * collect the matching ids. Only after that does it import each id into the local database. An
 * empty pattern string, a missing database or no match ends the run with executeFail; otherwise it
 * ends with executeOk after the last import.
 */
package com.tridium.nd.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.fox.BHistoryChannel;

import java.util.ArrayList;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

/**
 * BNiagaraSystemHistoryImport is an import of the remote histories matching
 * its system tag patterns; it names no single history, so its historyId is hidden.
 */
public class BNiagaraSystemHistoryImport
  extends BNiagaraHistoryImport
{
  /**
   * Declared hidden with a NULL default, because the histories to import are found by matching at
   * run time rather than named here.
   */
  public static final Property historyId = newProperty(Flags.HIDDEN, BHistoryId.NULL, null);

  public static final Property systemTagPatterns = newProperty(0, "", null);

  public String getSystemTagPatterns() { return getString(systemTagPatterns); }

  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

  /**
   * Imports each history of the remote station whose system tags match the
   * patterns, or fails the run.
   */
  void importHistories(BNiagaraHistoryDeviceExt devicelet)
    throws Exception
  {
    String patterns = getSystemTagPatterns();
    // A null or empty string fails the run before the remote station is asked for anything.
    if (patterns == null || patterns.length() < 1)
    {
      executeFail("System Tag Patterns is null.");
      return;
    }

    BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    if (db == null)
    {
      executeFail("Local history database not available.");
      return;
    }
    BHistoryChannel ch = devicelet.getClientHistoryChannel();

    PatternFilter[] filters = PatternFilter.parseList(patterns);
    ArrayList<BHistoryId> ids = new ArrayList<>();
    // All ids are gathered before any import starts, so nothing is imported when no history
    // matches.
    for (BHistoryDevice dev : ch.getSpace().listDevices())
      for (BIHistory h : dev.listHistories())
        if (BLocalHistoryDatabase.acceptSystemTags(h.getConfig(), filters)) ids.add(h.getId());
    if (ids.isEmpty())
    {
      executeFail("No matching histories found for System Tag Patterns provided.");
      return;
    }

    // importHistory has no catch around it, so an exception leaves the method before executeOk,
    // and histories imported for earlier ids stay.
    for (BHistoryId id : ids) importHistory(db, ch, id);
    executeOk();
  }

  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: the station's own histories, in memory. Configs and records go
// in as copies; a history's records are kept in the order appended.
package com.tridium.history.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tridium.collection.BRowTable;

import javax.baja.collection.BICollection;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

public class BLocalHistoryDatabase
  extends BHistoryDatabase
{
  public synchronized void createHistory(BHistoryConfig c)
  {
    if (exists(c.getId())) throw new HistoryException("History exists: " + c.getId());
    map.put(c.getId(), new History((BHistoryConfig)c.newCopy()));
  }

  public synchronized void reconfigureHistory(BHistoryConfig c) { ((History)resolveHistory(c.getId())).config = (BHistoryConfig)c.newCopy(); }
  public synchronized boolean exists(BHistoryId id) { return map.containsKey(id); }
  public synchronized BIHistory getHistory(BHistoryId id) { return map.get(id); }

  public synchronized BIHistory[] getHistories() { return map.values().toArray(new BIHistory[0]); }

  public BIHistory resolveHistory(BHistoryId id)
  {
    BIHistory h = getHistory(id);
    if (h == null) throw new HistoryException("No history: " + id);
    return h;
  }

  /** The configs whose system tags match one of the patterns (separated by ';'). */
  public synchronized BHistoryConfig[] getConfigs(String patterns)
  {
    List<BHistoryConfig> r = new ArrayList<>();
    for (History h : map.values()) if (acceptSystemTags(h.config, PatternFilter.parseList(patterns))) r.add(h.config);
    return r.toArray(new BHistoryConfig[0]);
  }

  public static boolean acceptSystemTags(BHistoryConfig c, PatternFilter[] patterns)
  {
    for (String t : c.getSystemTags().split(";"))
      for (PatternFilter p : patterns) if (!t.isEmpty() && p.accept(t.trim())) return true;
    return false;
  }

  /** The user's permissions, the same on every history here. */
  public static BPermissions getPermissionsForId(BHistoryDatabase db, BHistoryId id, Context cx) { return cx.getUser().getPermissions(); }

  static final class History
    implements BIHistory
  {
    History(BHistoryConfig c) { config = c; }

    public BHistoryConfig getConfig() { return config; }
    public synchronized BAbsTime getLastTimestamp() { return recs.isEmpty() ? BAbsTime.NULL : recs.get(recs.size() - 1).getTimestamp(); }
    public synchronized void append(BHistoryRecord r) { recs.add((BHistoryRecord)r.newCopy()); }

    public synchronized BICollection timeQuery(BAbsTime from, BAbsTime to)
    {
      BRowTable t = new BRowTable(new String[0]);
      for (BHistoryRecord r : recs)
        if ((from == null || !r.getTimestamp().isBefore(from)) && (to == null || !r.getTimestamp().isAfter(to))) t.add(r.newCopy(), null);
      return t;
    }

    volatile BHistoryConfig config;
    private final List<BHistoryRecord> recs = new ArrayList<>();
  }

  private final Map<BHistoryId, History> map = new LinkedHashMap<>();

  public static final Type TYPE = Sys.loadType(BLocalHistoryDatabase.class);
  public Type getType() { return TYPE; }
}

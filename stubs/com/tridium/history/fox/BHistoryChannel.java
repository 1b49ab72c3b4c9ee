// Stand-in for the host framework: the "history" Fox channel. The client asks the other station's
// history database for its histories (as a history space), a summary, a config or the records of a
// time range, or appends records to one of its histories; values travel as value documents.
package com.tridium.history.fox;

import com.tridium.collection.BRowTable;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.history.db.BLocalHistoryDatabase;

import javax.baja.collection.BICollection;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryChannel
  extends BFoxChannel
{
  public BHistoryChannel() { super("history"); }

  /** The other station's histories: their configs as now; records go through this channel. */
  public BHistorySpace getSpace() throws Exception
  {
    String[] t = sendSync(makeRequest("list")).listStrings("xml");
    BIHistory[] h = new BIHistory[t.length];
    for (int i = 0; i < t.length; ++i) h[i] = new Remote((BHistoryConfig)ValueDocDecoder.unmarshal(t[i]));
    return new BHistorySpace(h);
  }

  class Remote
    implements BIHistory
  {
    Remote(BHistoryConfig c) { config = c; }
    public BHistoryConfig getConfig() { return config; }
    public BAbsTime getLastTimestamp() { BHistorySummary s = call(() -> getSummary(getId())); return s == null ? BAbsTime.NULL : s.getLastTimestamp(); }
    public BICollection timeQuery(BAbsTime from, BAbsTime to) { return call(() -> records(getId(), from, to)); }
    public void append(BHistoryRecord r)
    {
      BRowTable t = new BRowTable(new String[0]);
      t.add(r, null);
      call(() -> { BHistoryChannel.this.append(getId(), t.cursor()); return null; });
    }
    private final BHistoryConfig config;
  }

  private static <T> T call(java.util.concurrent.Callable<T> c)
  {
    try { return c.call(); }
    catch (Exception e) { throw new HistoryException(e.toString()); }
  }

  /** Null when the other station has no such history. */
  public BHistorySummary getSummary(BHistoryId id) throws Exception
  {
    String last = sendSync(request("summary", id)).getString("last", null);
    if (last == null) return null;
    BHistorySummary s = new BHistorySummary();
    s.set(BHistorySummary.lastTimestamp, (BAbsTime)BAbsTime.NULL.decodeFromString(last));
    return s;
  }

  public BHistoryConfig getConfig(BHistoryId id) throws Exception
  {
    return (BHistoryConfig)ValueDocDecoder.unmarshal(sendSync(request("config", id)).getString("xml"));
  }

  /** The records from..to (null: open). */
  public Cursor timeQuery(BHistoryId id, BAbsTime from, BAbsTime to, boolean subscribed) throws Exception { return records(id, from, to).cursor(); }

  private BRowTable records(BHistoryId id, BAbsTime from, BAbsTime to) throws Exception
  {
    FoxRequest req = request("timeQuery", id);
    if (from != null) req.add("from", from.encodeToString());
    if (to != null) req.add("to", to.encodeToString());
    BRowTable t = new BRowTable(new String[0]);
    for (String r : sendSync(req).listStrings("rec")) t.add(ValueDocDecoder.unmarshal(r), null);
    return t;
  }

  public void append(BHistoryId id, Cursor records) throws Exception
  {
    FoxRequest req = request("append", id);
    while (records.next()) req.add("rec", ValueDocEncoder.marshal((BValue)records.get()));
    sendSync(req);
  }

  private FoxRequest request(String command, BHistoryId id)
  {
    FoxRequest req = makeRequest(command);
    req.add("id", id.encodeToString());
    return req;
  }

  /** Reading needs operator read on the database, appending admin write. */
  public FoxResponse process(FoxRequest req) throws Exception
  {
    BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    String c = req.command;
    if (!getPermissionsFor(db).hasOperatorRead() || c == "append" && !getPermissionsFor(db).hasAdminWrite())
      throw new PermissionException("Not permitted: history " + c);
    FoxResponse res = new FoxResponse(req);
    if (c == "list")
    {
      for (BIHistory h : ((BLocalHistoryDatabase)db).getHistories()) res.add("xml", ValueDocEncoder.marshal(h.getConfig()));
      return res;
    }
    BHistoryId id = BHistoryId.make(req.getString("id"));
    if (c == "summary") { if (db.exists(id)) res.add("last", db.getHistory(id).getLastTimestamp().encodeToString()); }
    else if (c == "config") res.add("xml", ValueDocEncoder.marshal(db.resolveHistory(id).getConfig()));
    else if (c == "timeQuery")
    {
      Cursor k = db.resolveHistory(id).timeQuery(time(req, "from"), time(req, "to")).cursor();
      while (k.next()) res.add("rec", ValueDocEncoder.marshal((BValue)k.get()));
    }
    else if (c == "append")
    {
      BIHistory h = db.resolveHistory(id);
      for (String r : req.listStrings("rec")) h.append((BHistoryRecord)ValueDocDecoder.unmarshal(r));
    }
    else throw new InvalidCommandException(c);
    return res;
  }

  private static BAbsTime time(FoxRequest req, String name)
  {
    String s = req.getString(name, null);
    return s == null ? null : (BAbsTime)BAbsTime.NULL.decodeFromString(s);
  }

  public static final Type TYPE = Sys.loadType(BHistoryChannel.class);
  public Type getType() { return TYPE; }
}

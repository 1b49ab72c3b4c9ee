// Stand-in for the host framework: the "station" channel a desktop session's proxies go through;
// its broker's spy shows the connection it serves. "resolve" resolves an ord on this station for
// the remote user (components it may read): a table comes back as its cells, a component as a
// copy (with its handles) and the path to it (its ancestors' names, handles and simple values),
// any other value as a copy; "invoke" runs an action of a component (by handle) as the remote user.
package com.tridium.fox.sys.broker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.collection.*;
import javax.baja.io.*;
import javax.baja.naming.*;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.*;

import com.tridium.collection.*;
import com.tridium.fox.message.*;
import com.tridium.fox.session.*;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxConnection;

public class BBrokerChannel
  extends BFoxChannel
{
  public BBrokerChannel() { super("station"); }

  public ProxyBroker getProxyBroker() { return broker; }

  public class ProxyBroker
  {
    public void spy(SpyWriter out)
    {
      BFoxConnection c = getConnection();
      out.startProps("Proxy Broker");
      out.prop("connection", c == null ? "none" : c.toPathString());
      out.prop("state", c == null ? "" : c.getState());
      out.prop("user", c == null || c.getSessionContext() == null ? "" : c.getSessionContext().getUser().getName());
      out.endProps();
    }
  }

  /** Client side: what the ord resolves to on the remote station; components land in the space. */
  public BObject resolve(BOrd ord, BComponentSpace space) throws Exception
  {
    FoxRequest req = makeRequest("resolve");
    req.add("ord", ord.toString());
    FoxResponse r = sendSync(req);
    if (r.getBoolean("table", false))
    {
      String[] cols = r.listStrings("col");
      BRowTable t = BRowTable.make(cols);
      for (FoxTuple row : r.list("row"))
      {
        String[] c = ((FoxMessage)row).listStrings("c");
        BObject[] cells = new BObject[c.length];
        for (int i = 0; i < c.length; ++i) cells[i] = c[i].isEmpty() ? null : ValueDocDecoder.unmarshal(c[i]);
        t.add(null, cells);
      }
      return t;
    }
    BValue v = ValueDocDecoder.unmarshal(r.getString("value"));
    if (!(v instanceof BComponent)) return v;
    String[] h = r.listStrings("h");
    handles((BComponent)v, java.util.Arrays.asList(h).iterator());
    BComponent at = space.getRootComponent();
    if (r.getOptional("name") == null) return v;
    for (FoxTuple x : r.list("a"))
    {
      FoxMessage a = (FoxMessage)x;
      BValue k = at.get(a.getString("n"));
      if (!(k instanceof BComponent))
      {
        k = ValueDocDecoder.unmarshal(a.getString("v"));
        ((BComponent)k).setHandle(a.getString("h"));
        at.add(a.getString("n"), k);
      }
      at = (BComponent)k;
    }
    String name = r.getString("name");
    if (at.get(name) != null) at.remove(name);
    at.add(name, v);
    return v;
  }

  /** Client side: runs the action of the copy c on the remote component of its handle. */
  public BValue invoke(BComponent c, Action a, BValue arg) throws Exception
  {
    FoxRequest req = makeRequest("invoke");
    req.add("h", String.valueOf(c.getHandle()));
    req.add("a", a.getName());
    if (arg != null) req.add("arg", ValueDocEncoder.marshal(arg));
    FoxResponse r = sendSync(req);
    return r.getOptional("value") == null ? null : ValueDocDecoder.unmarshal(r.getString("value"));
  }

  private static void handles(BComponent c, Iterator<String> h)
  {
    c.setHandle(h.next());
    for (BComponent k : c.getChildComponents()) handles(k, h);
  }

  private static void handles(BComponent c, FoxMessage m)
  {
    m.add("h", String.valueOf(c.getHandle()));
    for (BComponent k : c.getChildComponents()) handles(k, m);
  }

  public FoxResponse process(FoxRequest req) throws Throwable
  {
    if (req.command == "invoke") return invoke(req);
    if (req.command != "resolve") return super.process(req);
    BObject o = BOrd.make(req.getString("ord")).get(Sys.getStation());
    FoxResponse r = new FoxResponse(req);
    if (o instanceof BITable)
    {
      r.add("table", true);
      ColumnList cols = ((BITable)o).getColumns();
      for (int i = 0; i < cols.size(); ++i) r.add("col", cols.get(i).getName());
      for (TableCursor c = (TableCursor)((BITable)o).cursor(); c.next(); )
      {
        if (c.get() instanceof BComponent && !readable(c.get())) continue;
        FoxMessage row = new FoxMessage("row");
        for (int i = 0; i < cols.size(); ++i)
        {
          BObject v = c.get(cols.get(i));
          row.add("c", v == null ? "" : ValueDocEncoder.marshal(v instanceof BValue ? (BValue)v : BString.make(v.toString())));
        }
        r.add(row);
      }
      return r;
    }
    if (!(o instanceof BValue)) throw new UnresolvedException("Not served over Fox: " + req.getString("ord"));
    if (o instanceof BComponent)
    {
      BComponent c = (BComponent)o;
      if (!readable(c)) throw new PermissionException("Cannot read " + c.toPathString());
      handles(c, r);
      List<BComponent> up = new ArrayList<>();
      for (BComplex p = c.getParent(); p instanceof BComponent && p.getParent() != null; p = p.getParent()) up.add(0, (BComponent)p);
      for (BComponent a : up)
      {
        BComponent shallow = new BComponent();
        for (Property p : a.getPropertiesArray()) if (a.get(p) instanceof BSimple) shallow.add(p.getName(), a.get(p), a.getFlags(p));
        FoxMessage m = new FoxMessage("a");
        m.add("n", a.getName());
        m.add("h", String.valueOf(a.getHandle()));
        m.add("v", ValueDocEncoder.marshal(shallow));
        r.add(m);
      }
      if (c.getParent() != null) r.add("name", c.getName());
    }
    r.add("value", ValueDocEncoder.marshal((BValue)o));
    return r;
  }

  /** Server side: the remote user runs the action (operator actions need operator invoke, others admin). */
  private FoxResponse invoke(FoxRequest req) throws Exception
  {
    BComponent c = Sys.getStationSpace().findByHandle(req.getString("h"));
    Action a = c == null ? null : c.getAction(req.getString("a"));
    if (a == null) throw new UnresolvedException("h:" + req.getString("h") + " " + req.getString("a"));
    BPermissions p = getPermissionsFor(c);
    if (!(Flags.isOperator(c, a) ? p.hasOperatorInvoke() : p.hasAdminInvoke())) throw new PermissionException("Cannot invoke " + a.getName() + " on " + c.toPathString());
    BValue v = c.invoke(a, req.getOptional("arg") == null ? null : ValueDocDecoder.unmarshal(req.getString("arg")), getConnection().getSessionContext());
    FoxResponse r = new FoxResponse(req);
    if (v != null) r.add("value", ValueDocEncoder.marshal(v));
    return r;
  }

  private boolean readable(BObject o) { return getPermissionsFor(o).hasOperatorRead(); }

  private final ProxyBroker broker = new ProxyBroker();

  public static final Type TYPE = Sys.loadType(BBrokerChannel.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: an object's name as queries joined by '|', resolved scheme by
// scheme from a base object.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd
  extends BSimple
{
  public static BOrd make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BOrd(s); }
  public static BOrd make(BOrd base, BOrd child) { return base == null || base.isNull() ? child : child.isNull() ? base : new BOrd(base.s + "|" + child.s); }
  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }
  public static BOrd make(SlotPath path) { return make(path.toString()); }
  public static BOrd make(javax.baja.file.FilePath p) { return make("file:" + p.getBody()); }
  public static BOrd make(OrdQuery[] queries)
  {
    StringBuilder b = new StringBuilder();
    for (OrdQuery q : queries) { if (b.length() > 0) b.append('|'); b.append(q); }
    return make(b.toString());
  }

  private BOrd(String s) { this.s = s; }

  /** The queries; a part without a scheme is a slot path, a part of "^x" a file path. */
  public OrdQuery[] parse()
  {
    List<OrdQuery> r = new ArrayList<>();
    if (isNull()) return new OrdQuery[0];
    for (String part : s.split("\\|"))
    {
      part = part.trim();
      int colon = part.indexOf(':');
      if (part.startsWith("/") || colon < 0 && !part.startsWith("^")) r.add(new OrdQuery("slot", part));
      else if (part.startsWith("^")) r.add(new OrdQuery("file", part));
      else r.add(new OrdQuery(part.substring(0, colon), part.substring(colon + 1)));
    }
    return r.toArray(new OrdQuery[0]);
  }

  public BObject get() { return resolve(null).get(); }
  public BObject get(BObject base) { return resolve(base).get(); }
  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  /** Each query runs on the target of the ones before it; the first on the base or the station. */
  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new NullOrdException();
    if (base instanceof BSession) return ((BSession)base).resolve(this);
    // The context is not passed on here: this stub's targets carry none, while the framework's
    // targets keep the context they were resolved with.
    OrdTarget t = new OrdTarget(base == null ? Sys.getStation() : base);
    for (OrdQuery q : parse())
    {
      OrdScheme scheme = scheme(q.getScheme());
      if (scheme == null) throw new UnresolvedException("Unknown scheme: " + q.getScheme() + " in " + this);
      try { t = scheme.resolve(t, q); }
      catch (UnresolvedException e) { throw e; }
      catch (Exception e) { throw new UnresolvedException(toString(), e); }
      if (t == null || t.get() == null) throw new UnresolvedException(toString());
    }
    return t;
  }

  public static void registerScheme(String name, OrdScheme scheme) { schemes.put(name, scheme); }

  /** A scheme served by a stand-in elsewhere registers when its class (in LAZY) loads. */
  private static OrdScheme scheme(String name)
  {
    String cls = LAZY.get(name);
    // This stub knows only the schemes put in this map, directly or by loading a class named in
    // LAZY, and ignores a class that fails to load; the framework finds ord schemes through the
    // types its installed modules register.
    if (cls != null && !schemes.containsKey(name)) try { Class.forName(cls); } catch (ClassNotFoundException e) { }
    return schemes.get(name);
  }
  private static final Map<String, String> LAZY = Map.of("file", "javax.baja.file.BFileScheme", "bql", "javax.baja.bql.BqlScheme");

  /** This ord without its leading session part (ip:, fox:, foxs: queries). */
  public BOrd relativizeToSession()
  {
    OrdQuery[] q = parse();
    int i = 0;
    while (i < q.length && q[i].getScheme().matches("ip|foxs?")) ++i;
    return make(java.util.Arrays.copyOfRange(q, i, q.length));
  }

  public boolean isNull() { return s.isEmpty(); }
  public String encodeToString() { return isNull() ? "null" : s; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return encodeToString(); }

  /** Walks slot names from a component; a leading '/' starts at the root of its space. */
  static OrdTarget slot(OrdTarget base, String body)
  {
    BObject o = base.get();
    BComplex c;
    if (body.startsWith("/"))
    {
      BComponent from = o instanceof BComponent ? (BComponent)o : Sys.getStation();
      c = from.getRootComponent() != null ? from.getRootComponent() : from;
    }
    else c = (BComplex)o;
    BComponent comp = c instanceof BComponent ? (BComponent)c : c.getParentComponent();
    List<Slot> path = new ArrayList<>();
    BObject cur = c;
    for (String n : body.split("/"))
    {
      if (n.isEmpty()) continue;
      if (n.equals("..")) { cur = ((BComplex)cur).getParent(); comp = cur instanceof BComponent ? (BComponent)cur : ((BComplex)cur).getParentComponent(); path.clear(); continue; }
      if (!(cur instanceof BComplex)) throw new UnresolvedException("Unresolved ord: slot:" + body);
      Slot slot = ((BComplex)cur).getSlot(n);
      if (slot == null) throw new UnresolvedException("Unresolved ord: slot:" + body);
      BObject next = slot instanceof Property ? ((BComplex)cur).get((Property)slot) : cur;
      if (next instanceof BComponent) { comp = (BComponent)next; path.clear(); }
      else path.add(slot);
      cur = next;
      if (!(slot instanceof Property)) break;
    }
    return new OrdTarget(cur, comp, path.toArray(new Slot[0]));
  }

  private static final Map<String, OrdScheme> schemes = new ConcurrentHashMap<>();
  static
  {
    schemes.put("slot", (b, q) -> slot(b, q.getBody()));
    schemes.put("local", (b, q) -> new OrdTarget(BLocalHost.INSTANCE));
    schemes.put("ip", (b, q) -> new OrdTarget(BHost.getHost(q.getBody())));
    schemes.put("station", (b, q) -> {
      BObject o = b.get();
      if (o instanceof BComponent && ((BComponent)o).getRootComponent() != null) return new OrdTarget(((BComponent)o).getRootComponent());
      BStation st = Sys.getStation();
      return new OrdTarget(st);
    });
    schemes.put("h", (b, q) -> {
      BComponent from = b.get() instanceof BComponent && ((BComponent)b.get()).getComponentSpace() != null ? (BComponent)b.get() : Sys.getStation();
      BComponent c = from.getComponentSpace().findByHandle(q.getBody());
      if (c == null) throw new UnresolvedException("Unresolved ord: h:" + q.getBody());
      return new OrdTarget(c);
    });
    schemes.put("service", (b, q) -> new OrdTarget(Sys.getService(Sys.getType(q.getBody()))));
  }

  public static final BOrd NULL = new BOrd("");
  public static final BOrd DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrd.class);
  public Type getType() { return TYPE; }

  private final String s;
}

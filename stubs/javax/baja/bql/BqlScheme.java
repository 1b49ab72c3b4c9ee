// Stand-in for the host framework: the "bql:" ord scheme, a small query evaluator:
//   select <path,...|*> [from <module:Type | name>] [where <cond> [AND <cond>]...] [stop]
// Over a collection base it filters the collection's rows ("from name" takes the named part,
// BICollection.getCollection); over a component it walks the component and all below it ("stop":
// not below a match). A cond is <path> <op> <literal>, op one of = != > < >= <= LIKE ('%' any text,
// '_' one char, matched against the value's text); a literal is 'text', Type 'encoded' (a simple of
// that type, e.g. AbsTime '...'), module:Type.field (a constant), true, false or a number. A path
// is dotted names: a property, else a no-argument getter (name, slotPathOrd, type, handle,
// toPathString, icon...). The answer is a table of the selected paths, in select order ("*": the
// properties of the first row), whose cursor yields the matched objects.
package javax.baja.bql;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tridium.collection.BRowTable;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BqlScheme
  implements OrdScheme
{
  static { BOrd.registerScheme("bql", new BqlScheme()); }

  public OrdTarget resolve(OrdTarget base, OrdQuery q) throws Exception { return new OrdTarget((BObject)query(base.get(), q.getBody())); }

  public static BITable query(BObject base, String bql) throws Exception
  {
    Matcher m = SELECT.matcher(bql.trim());
    if (!m.matches()) throw new UnresolvedException("Unsupported bql: " + bql);
    String from = m.group(2);
    Type type = from != null && from.contains(":") ? Sys.getType(from) : null;
    List<Object[]> conds = new ArrayList<>();
    if (m.group(3) != null)
      for (String c : m.group(3).split("(?i)\\s+AND\\s+"))
      {
        Matcher cm = COND.matcher(c.trim());
        if (!cm.matches()) throw new UnresolvedException("Unsupported bql condition: " + c);
        conds.add(new Object[] { cm.group(1), cm.group(2).toLowerCase(), literal(cm.group(3).trim()) });
      }
    List<BObject> found = new ArrayList<>();
    if (base instanceof BICollection)
    {
      BICollection c = (BICollection)base;
      if (from != null && type == null && (c = c.getCollection(from)) == null) throw new UnresolvedException("No " + from + " in " + base);
      for (Cursor cur = c.cursor(); cur.next(); )
        if ((type == null || cur.get().getType().is(type)) && matches(cur.get(), conds)) found.add(cur.get());
    }
    else walk((BComponent)base, type, conds, m.group(4) != null, found);
    String[] cols = m.group(1).trim().split("\\s*,\\s*");
    if (cols[0].equals("*"))
    {
      Property[] p = found.isEmpty() || !(found.get(0) instanceof BComplex) ? new Property[0] : ((BComplex)found.get(0)).getPropertiesArray();
      cols = new String[p.length];
      for (int i = 0; i < p.length; ++i) cols[i] = p[i].getName();
    }
    BRowTable t = BRowTable.make(cols);
    for (BObject o : found)
    {
      BObject[] cells = new BObject[cols.length];
      for (int i = 0; i < cols.length; ++i) cells[i] = value(o, cols[i]);
      t.add(o, cells);
    }
    return t;
  }

  private static void walk(BComponent c, Type type, List<Object[]> conds, boolean stop, List<BObject> found) throws Exception
  {
    boolean hit = (type == null || c.getType().is(type)) && matches(c, conds);
    if (hit) found.add(c);
    if (!hit || !stop) for (BComponent k : c.getChildComponents()) walk(k, type, conds, stop, found);
  }

  private static boolean matches(BObject o, List<Object[]> conds) throws Exception
  {
    for (Object[] c : conds)
    {
      BObject v = value(o, (String)c[0]), lit = (BObject)c[2];
      String op = (String)c[1];
      if (op.equals("like"))
      {
        if (v == null || !v.toString().matches("\\Q" + lit.toString().replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E")) return false;
        continue;
      }
      int d = v == null ? (lit == null ? 0 : -1) : v.equals(lit) ? 0
        : v instanceof BAbsTime && lit instanceof BAbsTime ? Long.compare(((BAbsTime)v).getMillis(), ((BAbsTime)lit).getMillis())
        : v instanceof BNumber && lit instanceof BNumber ? Double.compare(((BNumber)v).getNumeric(), ((BNumber)lit).getNumeric())
        : v.toString().equals(lit.toString()) ? 0 : v.toString().compareTo(lit.toString()) < 0 ? -1 : 1;
      if (!(op.equals("=") ? d == 0 : op.equals("!=") ? d != 0 : op.equals(">") ? d > 0 : op.equals("<") ? d < 0 : op.equals(">=") ? d >= 0 : d <= 0)) return false;
    }
    return true;
  }

  /** The value at that dotted path from the object; null when there is none. */
  private static BObject value(BObject o, String path) throws Exception
  {
    for (String n : path.split("\\."))
    {
      BObject v = o instanceof BComplex ? ((BComplex)o).get(n) : null;
      if (v == null)
      {
        Method g = null;
        for (String name : new String[] { "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1), n })
          try { g = o.getClass().getMethod(name); break; } catch (NoSuchMethodException e) { }
        if (g == null) return null;
        Object r = g.invoke(o);
        v = r == null || r instanceof BObject ? (BObject)r : BString.make(r.toString());
      }
      if ((o = v) == null) return null;
    }
    return o;
  }

  private static BObject literal(String s) throws Exception
  {
    Matcher m = TYPED.matcher(s);
    if (m.matches())
    {
      String text = m.group(2).replace("''", "'");
      if (m.group(1) == null) return BString.make(text);
      return ((BSimple)Sys.getType(m.group(1).contains(":") ? m.group(1) : "baja:" + m.group(1)).getInstance()).decodeFromString(text);
    }
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return BBoolean.make(Boolean.parseBoolean(s));
    if (s.matches("-?[0-9.]+")) return BDouble.make(Double.parseDouble(s));
    int dot = s.lastIndexOf('.');
    return (BObject)Sys.getType(s.substring(0, dot)).getTypeClass().getField(s.substring(dot + 1)).get(null);
  }

  private static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)(?:\\s+from\\s+(\\S+))?(?:\\s+where\\s+(.+?))?(\\s+stop)?");
  private static final Pattern COND = Pattern.compile("(?is)([\\w.]+)\\s*(!=|>=|<=|=|>|<|like\\b)\\s*(.+)");
  private static final Pattern TYPED = Pattern.compile("(?s)(?:([\\w:]+)\\s*)?'(.*)'");
}

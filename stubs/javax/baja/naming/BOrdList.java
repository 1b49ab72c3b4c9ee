// Stand-in for the host framework: an immutable list of ords, encoded joined by ';'.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList
  extends BSimple
{
  public static BOrdList make(BOrd ord) { return new BOrdList(List.of(ord)); }
  public static BOrdList add(BOrdList l, BOrd ord) { List<BOrd> r = new ArrayList<>(l.ords); r.add(ord); return new BOrdList(r); }
  public static BOrdList remove(BOrdList l, int i) { List<BOrd> r = new ArrayList<>(l.ords); r.remove(i); return new BOrdList(r); }
  private BOrdList(List<BOrd> ords) { this.ords = ords; }

  public int size() { return ords.size(); }
  public BOrd get(int i) { return ords.get(i); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (BOrd o : ords) s.append(s.length() > 0 ? ";" : "").append(o);
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    List<BOrd> r = new ArrayList<>();
    if (!s.isEmpty()) for (String o : s.split(";")) r.add(BOrd.make(o));
    return new BOrdList(r);
  }

  private final List<BOrd> ords;

  public static final BOrdList NULL = new BOrdList(List.of());
  public static final BOrdList DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrdList.class);
  public Type getType() { return TYPE; }
}

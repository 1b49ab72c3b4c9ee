// Stand-in for the host framework: writes any value as a small XML-like text document.
package javax.baja.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/**
 * One element per value: {@code <p n="slot" f="flags" x="facets" t="module:Type" v="text"/>}; a
 * complex holds one child element per property (n, f, x only on slots; x only on dynamic ones).
 */
public class ValueDocEncoder
{
  public ValueDocEncoder(OutputStream out) { this.out = out; }

  public void encodeDocument(BValue v) throws IOException
  {
    out.write(marshal(v).getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  public static String marshal(BValue v) throws IOException
  {
    StringBuilder s = new StringBuilder();
    write(s, null, v, 0, null);
    return s.toString();
  }

  private static void write(StringBuilder s, String name, BValue v, int flags, BFacets facets) throws IOException
  {
    s.append("<p");
    if (name != null) attr(s, "n", name);
    if (flags != 0) attr(s, "f", Integer.toString(flags));
    if (facets != null && !facets.isNull()) attr(s, "x", facets.encodeToString());
    if (v != null) attr(s, "t", v.getType().toString());
    if (!(v instanceof BComplex))
    {
      if (v != null) attr(s, "v", ((BSimple)v).encodeToString());
      s.append("/>");
      return;
    }
    s.append('>');
    BComplex c = (BComplex)v;
    for (Property p : c.getPropertiesArray())
      write(s, p.getName(), c.get(p), c.getFlags(p), p.isDynamic() ? c.getSlotFacets(p) : null);
    s.append("</p>");
  }

  private static void attr(StringBuilder s, String n, String v)
  {
    s.append(' ').append(n).append("=\"")
     .append(v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
  }

  private final OutputStream out;
}

// Stand-in for the host framework: reads back a value written by ValueDocEncoder.
package javax.baja.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

public class ValueDocDecoder
{
  public ValueDocDecoder(InputStream in) { this.in = in; }

  public BValue decodeDocument() throws IOException { return unmarshal(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }

  public static BValue unmarshal(String doc) throws IOException
  {
    ValueDocDecoder d = new ValueDocDecoder((InputStream)null);
    d.doc = doc;
    return d.read(null);
  }

  /** Reads the element at pos; a slot element is set into (frozen) or added to (dynamic) its parent. */
  private BValue read(BComplex parent) throws IOException
  {
    // Only the text that the ValueDocEncoder of these stubs writes can be read: p elements with
    // double-quoted attributes, escaped only as &lt;, &quot; and &amp;. The framework's decoder
    // reads general XML.
    if (!doc.startsWith("<p", pos)) throw new IOException("Bad value document at " + pos);
    pos += 2;
    Map<String, String> a = new HashMap<>();
    while (doc.charAt(pos) == ' ')
    {
      int eq = doc.indexOf("=\"", pos), end = doc.indexOf('"', eq + 2);
      a.put(doc.substring(pos + 1, eq), doc.substring(eq + 2, end).replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&"));
      pos = end + 1;
    }
    String t = a.get("t");
    BValue v = t == null ? null : (BValue)Sys.getType(t).getInstance();
    if (v instanceof BSimple) v = (BValue)((BSimple)v).decodeFromString(a.get("v"));
    if (doc.startsWith("/>", pos)) pos += 2;
    else
    {
      ++pos;
      while (!doc.startsWith("</p>", pos)) read((BComplex)v);
      pos += 4;
    }
    if (parent == null) return v;
    String n = a.get("n"), f = a.get("f"), x = a.get("x");
    int flags = f == null ? 0 : Integer.parseInt(f);
    Property p = parent.getProperty(n);
    if (p == null) ((BComponent)parent).add(n, v, flags, x == null ? null : BFacets.make(x), null);
    else { parent.set(p, v); parent.setFlags(p, flags); }
    return v;
  }

  private final InputStream in;
  private String doc;
  private int pos;
}

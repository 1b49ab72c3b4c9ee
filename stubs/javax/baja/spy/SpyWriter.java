// Stand-in for the host framework: writes a diagnostic page as HTML.
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;

public class SpyWriter
  extends PrintWriter
{
  public SpyWriter(Writer out) { super(out); }

  public SpyWriter w(Object s) { print(s); return this; }
  public SpyWriter w(char c) { print(c); return this; }

  public SpyWriter startProps() { return startTable(true); }
  public SpyWriter startProps(String title) { startProps(); trTitle(title, 2); return this; }
  public SpyWriter endProps() { return endTable(); }

  public SpyWriter prop(Object name, Object value)
  {
    print("<tr><th align='left'>" + esc(name) + "</th><td>" + esc(value) + "</td></tr>\n");
    return this;
  }

  public SpyWriter startTable(boolean border) { print(border ? "<table border='1'>\n" : "<table>\n"); return this; }
  public SpyWriter endTable() { print("</table>\n"); return this; }
  // td and trTitle take HTML (callers pass links and escape their own text).
  public SpyWriter trTitle(Object title, int span) { print("<tr><th colspan='" + span + "'>" + title + "</th></tr>\n"); return this; }
  public SpyWriter th(Object s) { print("<th>" + esc(s) + "</th>"); return this; }
  public SpyWriter thTitle(Object s) { print("<th>" + s + "</th>"); return this; }
  public SpyWriter td(Object s) { print("<td>" + s + "</td>"); return this; }

  public SpyWriter tr(Object... cells)
  {
    print("<tr>");
    for (Object c : cells) td(c);
    print("</tr>\n");
    return this;
  }

  public SpyWriter a(String href, Object text) { print("<a href='" + href + "'>" + esc(text) + "</a>"); return this; }

  public static String esc(Object o)
  {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}

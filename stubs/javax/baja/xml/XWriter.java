// Stand-in for the host framework: XML text helpers (only the escaping the module calls).
package javax.baja.xml;

public class XWriter
{
  /** The text with markup characters escaped; with escapeUnicode, non-ASCII characters too. */
  public static String safeToString(String s, boolean escapeUnicode)
  {
    StringBuilder r = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '&': r.append("&amp;"); break;
        case '<': r.append("&lt;"); break;
        case '>': r.append("&gt;"); break;
        case '"': r.append("&quot;"); break;
        case '\'': r.append("&#39;"); break;
        default: if (escapeUnicode && c > 127) r.append("&#x").append(Integer.toHexString(c)).append(';'); else r.append(c);
      }
    }
    return r.toString();
  }
}

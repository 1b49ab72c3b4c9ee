// Stand-in for the host framework: a path of slot names from a space's root ("slot:/a/b").
package javax.baja.naming;

public class SlotPath
{
  public SlotPath(String body) { this.body = body; }

  public String getBody() { return body; }
  public String[] getNames() { return body.replaceAll("^/+", "").isEmpty() ? new String[0] : body.replaceAll("^/+", "").split("/"); }
  public String toString() { return "slot:" + body; }
  public boolean equals(Object o) { return o instanceof SlotPath && ((SlotPath)o).body.equals(body); }
  public int hashCode() { return body.hashCode(); }

  /** Letters, digits and '_' stay; every other char becomes '$' and two hex digits, or '$u' and four. */
  public static String escape(String s)
  {
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c) && c < 128 || c == '_') r.append(c);
      else if (c < 256) r.append('$').append(String.format("%02x", (int)c));
      else r.append("$u").append(String.format("%04x", (int)c));
    }
    return r.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') { r.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 5; }
      else if (c == '$' && i + 3 <= s.length()) { r.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
      else r.append(c);
    }
    return r.toString();
  }

  private final String body;
}

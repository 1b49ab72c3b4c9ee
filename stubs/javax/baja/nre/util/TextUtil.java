// Stand-in for the host framework: string helpers.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil
{
  private TextUtil() {}

  /** Every part between separators, empty ones included. */
  public static String[] split(String s, char sep)
  {
    List<String> r = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= s.length(); ++i)
      if (i == s.length() || s.charAt(i) == sep) { r.add(s.substring(start, i)); start = i + 1; }
    return r.toArray(new String[0]);
  }

  public static String[] splitAndTrim(String s, char sep)
  {
    String[] r = split(s, sep);
    for (int i = 0; i < r.length; ++i) r[i] = r[i].trim();
    return r;
  }

  public static String join(Object[] parts, char sep)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < parts.length; ++i) { if (i > 0) s.append(sep); s.append(parts[i]); }
    return s.toString();
  }

  public static String replace(String s, String from, String to) { return s.replace(from, to); }
}

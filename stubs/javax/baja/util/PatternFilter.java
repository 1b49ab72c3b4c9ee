// Stand-in for the host framework: a text pattern where '*' matches any text and '?' one char.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PatternFilter
{
  /** The patterns of a list separated by ';'. */
  public static PatternFilter[] parseList(String list)
  {
    List<PatternFilter> r = new ArrayList<>();
    for (String p : list.split(";")) if (!p.trim().isEmpty()) r.add(new PatternFilter(p.trim()));
    return r.toArray(new PatternFilter[0]);
  }

  public PatternFilter(String pattern) { p = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")); }

  public boolean accept(String s) { return p.matcher(s).matches(); }

  private final Pattern p;
}

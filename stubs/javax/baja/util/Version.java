// Stand-in for the host framework: a dotted version, compared part by part.
package javax.baja.util;

public class Version
  implements Comparable
{
  public Version(String s)
  {
    String[] p = s.trim().isEmpty() ? new String[0] : s.trim().split("\\.");
    parts = new int[p.length];
    for (int i = 0; i < p.length; ++i)
    {
      String d = p[i].replaceAll("[^0-9].*$", "");
      parts[i] = d.isEmpty() ? 0 : Integer.parseInt(d);
    }
  }

  public int major() { return parts.length > 0 ? parts[0] : 0; }
  public int minor() { return parts.length > 1 ? parts[1] : 0; }
  public int build() { return parts.length > 2 ? parts[2] : 0; }
  public boolean isNull() { return parts.length == 0; }

  /** Missing parts count as 0. */
  public int compareTo(Object o)
  {
    Version v = (Version)o;
    for (int i = 0; i < Math.max(parts.length, v.parts.length); ++i)
    {
      int a = i < parts.length ? parts[i] : 0, b = i < v.parts.length ? v.parts[i] : 0;
      if (a != b) return a < b ? -1 : 1;
    }
    return 0;
  }

  public boolean equals(Object o) { return o instanceof Version && compareTo(o) == 0; }
  public int hashCode() { return java.util.Arrays.hashCode(parts); }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int p : parts) { if (s.length() > 0) s.append('.'); s.append(p); }
    return s.toString();
  }

  private final int[] parts;

  public static final Version NULL = new Version("");
}

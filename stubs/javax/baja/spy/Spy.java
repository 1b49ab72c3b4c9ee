// Stand-in for the host framework: a diagnostic page, reached by path from the spy root.
package javax.baja.spy;

public abstract class Spy
{
  public abstract void write(SpyWriter out) throws Exception;

  /** The page of a spy ord ("spy:/a/b", as pages link) or a path below ROOT, segment by segment; null if none. */
  public static Spy lookup(String path)
  {
    Spy s = ROOT;
    for (String n : path.replaceFirst("^spy:", "").split("/"))
      if (!n.isEmpty()) s = s instanceof ISpyDir ? ((ISpyDir)s).find(n) : null;
    return s;
  }

  public static final SpyDir ROOT = new SpyDir();
}

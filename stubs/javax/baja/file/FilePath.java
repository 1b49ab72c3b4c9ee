// Stand-in for the host framework: the body of a file ord ("^a/b" is relative to the station home).
package javax.baja.file;

public class FilePath
{
  public FilePath(String body) { this.body = body; }

  public String getBody() { return body; }

  /** The path of the child of that name. */
  public FilePath merge(String name) { return new FilePath(body.isEmpty() || body.endsWith("/") || body.equals("^") ? body + name : body + "/" + name); }

  public boolean equals(Object o) { return o instanceof FilePath && ((FilePath)o).body.equals(body); }
  public int hashCode() { return body.hashCode(); }
  public String toString() { return body; }

  private final String body;
}

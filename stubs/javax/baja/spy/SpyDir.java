// Stand-in for the host framework: a spy page holding named child pages, written as a list of links.
package javax.baja.spy;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SpyDir
  extends Spy
  implements ISpyDir
{
  public void add(String name, Spy spy) { children.put(name, spy); }
  public Spy find(String name) { return children.get(name); }
  public String[] list() { return children.keySet().toArray(new String[0]); }

  public void write(SpyWriter out) throws Exception
  {
    for (String n : list()) out.a(n, n).w("<br/>\n");
  }

  private final Map<String, Spy> children = new ConcurrentSkipListMap<>();
}

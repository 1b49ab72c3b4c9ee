// Stand-in for the host framework: the ordered agent type specs of an object.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

public class AgentList
{
  public int size() { return ids.size(); }
  public String getId(int i) { return ids.get(i); }
  public int indexOf(String id) { return ids.indexOf(id); }
  public void add(String id) { ids.add(id); }
  public void remove(int i) { ids.remove(i); }
  public void swap(int a, int b) { String x = ids.get(a); ids.set(a, ids.get(b)); ids.set(b, x); }
  public String toString() { return ids.toString(); }

  /** The agents the filter includes, in order. */
  public AgentList filter(AgentFilter f)
  {
    AgentList r = new AgentList();
    for (String id : ids) if (f.include(new AgentInfo(javax.baja.sys.Sys.getRegistry().getType(id)))) r.add(id);
    return r;
  }

  private final List<String> ids = new ArrayList<>();
}

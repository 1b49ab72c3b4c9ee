// Stand-in for the host framework: which agents of a list to keep.
package javax.baja.agent;

import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo info);

  /** The agents of that type (or a subtype). */
  public static AgentFilter is(Type t)
  {
    return new AgentFilter() { public boolean include(AgentInfo i) { return i.getAgentType().getType().is(t); } };
  }
}

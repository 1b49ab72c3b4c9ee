// Stand-in for the host framework: the modules and types of this process.
package javax.baja.registry;

import javax.baja.agent.AgentList;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class Registry
{
  private Registry() {}

  public BModule getModule(String name) { return new BModule(name); }
  public TypeInfo getType(String spec) { return Sys.getType(spec).getTypeInfo(); }
  public AgentList getAgents(Type type) { return new AgentList(); }

  public static final Registry INSTANCE = new Registry();
}

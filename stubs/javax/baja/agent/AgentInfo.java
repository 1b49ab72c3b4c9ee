// Stand-in for the host framework: one agent of a list: the type of view or menu agent.
package javax.baja.agent;

import javax.baja.registry.TypeInfo;

public class AgentInfo
{
  public AgentInfo(TypeInfo type) { this.type = type; }
  public TypeInfo getAgentType() { return type; }
  private final TypeInfo type;
}

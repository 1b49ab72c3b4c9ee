// Stand-in for the host framework: the root of every typed object.
package javax.baja.sys;

import javax.baja.agent.AgentList;

public abstract class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }

  public String toString(Context cx) { return toString(); }
  public boolean isNull() { return false; }
  public boolean equivalent(Object o) { return equals(o); }

  public boolean isSimple() { return this instanceof BSimple; }
  public boolean isComponent() { return this instanceof BComponent; }
  public BComplex asComplex() { return (BComplex)this; }
  public BComponent asComponent() { return (BComponent)this; }

  public BIcon getIcon() { return BIcon.std("object.png"); }
  public AgentList getAgents(Context cx) { return Sys.getRegistry().getAgents(getType()); }
  public AgentList getAgents() { return getAgents(null); }

  /** Framework back door; nothing is behind it here. */
  public Object fw(int x, Object a, Object b, Object c, Object d) { return null; }

  public static final Type TYPE = Sys.loadType(BObject.class);
}

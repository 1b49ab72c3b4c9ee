// Stand-in for the host framework: the modules and types of this process (each module's
// META-INF/module.properties, read once), and the agents that each module registers there
// ("agent.<agent class>=<target class> ...").
package javax.baja.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.*;

import javax.baja.agent.AgentList;
import javax.baja.sys.*;

public final class Registry
{
  private Registry() {}

  public BModule getModule(String name) { return new BModule(name); }
  public TypeInfo getType(String spec) { return Sys.getType(spec).getTypeInfo(); }

  /** The concrete types that are that type or extend it. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> r = new ArrayList<>();
    for (Type t : Sys.getTypes()) if (t.is(base.getType()) && !t.isAbstract() && !t.isInterface()) r.add(t.getTypeInfo());
    return r.toArray(new TypeInfo[0]);
  }

  /** The agents registered on the type or on a type it extends, in the order of their classes' names. */
  public AgentList getAgents(Type type)
  {
    AgentList r = new AgentList();
    for (Map.Entry<String, Class[]> e : agents().entrySet())
      for (Class target : e.getValue())
        if (target.isAssignableFrom(type.getTypeClass())) { r.add(e.getKey()); break; }
    return r;
  }

  public boolean isAgent(TypeInfo agent, TypeInfo target) { return getAgents(target.getType()).indexOf(agent.getTypeSpec().toString()) >= 0; }

  private synchronized Map<String, Class[]> agents()
  {
    if (agents != null) return agents;
    agents = new LinkedHashMap<>();
    try
    {
      for (Properties p : modules)
        for (String k : new TreeSet<>(p.stringPropertyNames()))
          if (k.startsWith("agent."))
          {
            String[] t = p.getProperty(k).trim().split("\\s+");
            Class[] c = new Class[t.length];
            for (int i = 0; i < t.length; ++i) c[i] = Class.forName(t[i]);
            agents.put(Sys.loadType(Class.forName(k.substring(6))).toString(), c);
          }
    }
    catch (Exception ex) { throw new BajaRuntimeException(ex); }
    return agents;
  }

  /** The META-INF/module.properties of each module on the class path. */
  public List<Properties> getModuleProperties() { return modules; }

  private static List<Properties> readModuleProperties()
  {
    List<Properties> r = new ArrayList<>();
    try
    {
      for (Enumeration<URL> e = Registry.class.getClassLoader().getResources("META-INF/module.properties"); e.hasMoreElements(); )
      {
        Properties p = new Properties();
        try (InputStream in = e.nextElement().openStream()) { p.load(in); }
        r.add(p);
      }
    }
    catch (Exception ex) { throw new BajaRuntimeException(ex); }
    return r;
  }

  private final List<Properties> modules = readModuleProperties();
  private Map<String, Class[]> agents;
  public static final Registry INSTANCE = new Registry();
}

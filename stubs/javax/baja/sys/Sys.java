// Stand-in for the host framework: the one station of this process, its types, services and engine.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.baja.license.LicenseManager;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.registry.Registry;
import javax.baja.space.BComponentSpace;

public final class Sys
{
  private Sys() {}

  private static final ConcurrentHashMap<Class, Type> types = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Type> specs = new ConcurrentHashMap<>();
  private static final Map<Type, BComponent> services = new java.util.concurrent.ConcurrentHashMap<>();

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static Type loadType(Class cls)
  {
    Type t = types.get(cls);
    if (t == null)
    {
      t = new Type(cls, moduleOf(cls));
      Type prev = types.putIfAbsent(cls, t);
      if (prev != null) t = prev;
      else specs.putIfAbsent(t.toString(), t);
    }
    return t;
  }

  /** The type of a "module:Name" spec. */
  public static Type getType(String spec)
  {
    Type t = specs.get(spec);
    if (t != null) return t;
    int colon = spec.indexOf(':');
    if (colon < 0) throw new UnknownTypeException(spec);
    String module = spec.substring(0, colon), name = spec.substring(colon + 1);
    String cls = modules().ownTypes.get(spec);
    List<String> tries = new ArrayList<>();
    if (cls != null) tries.add(cls);
    for (Map.Entry<String, String> e : HOST_PACKAGES.entrySet())
      if (e.getValue().equals(module)) { tries.add(e.getKey() + ".B" + name); tries.add(e.getKey() + "." + name); }
    for (String c : tries)
    {
      try
      {
        Class k = Class.forName(c);
        if (BObject.class.isAssignableFrom(k) || k.isInterface())
        {
          t = loadType(k);
          if (t.toString().equals(spec)) return t;
        }
      }
      catch (ClassNotFoundException | LinkageError e) { }
    }
    throw new UnknownTypeException(spec);
  }

  private static String moduleOf(Class cls)
  {
    String own = modules().ownModules.get(cls.getName());
    if (own != null) return own;
    String p = cls.getPackage() == null ? "" : cls.getPackage().getName();
    if ((own = modules().ownPackages.get(p)) != null) return own;
    for (String q = p; !q.isEmpty(); q = q.contains(".") ? q.substring(0, q.lastIndexOf('.')) : "")
    {
      String m = HOST_PACKAGES.get(q);
      if (m != null) return m;
    }
    return "baja";
  }

  /** Host packages and the modules they stand for; the rest of javax.baja is "baja". */
  private static final Map<String, String> HOST_PACKAGES = new HashMap<>();
  static
  {
    String[][] m = {
      { "javax.baja.sys", "baja" }, { "javax.baja.util", "baja" }, { "javax.baja.naming", "baja" },
      { "javax.baja.status", "baja" }, { "javax.baja.file", "baja" }, { "javax.baja.user", "baja" },
      { "javax.baja.security", "baja" }, { "javax.baja.job", "baja" }, { "javax.baja.space", "baja" },
      { "javax.baja.collection", "baja" }, { "javax.baja.agent", "baja" }, { "javax.baja.data", "baja" },
      { "javax.baja.control", "control" }, { "javax.baja.control.util", "control" }, { "javax.baja.driver", "driver" }, { "javax.baja.history", "history" },
      { "javax.baja.alarm", "alarm" }, { "javax.baja.schedule", "schedule" }, { "javax.baja.virtual", "virtual" },
      { "javax.baja.ui", "bajaui" }, { "javax.baja.workbench", "workbench" }, { "javax.baja.gx", "gx" },
      { "javax.baja.net", "net" }, { "com.tridium.fox", "fox" }, { "com.tridium.nv", "niagaraVirtual" },
      { "com.tridium.alarm", "alarm" }, { "com.tridium.history", "history" }, { "com.tridium.workbench", "workbench" },
      { "com.tridium.util", "baja" }, { "com.tridium.data", "baja" }, { "com.tridium.collection", "baja" },
    };
    for (String[] e : m) HOST_PACKAGES.put(e[0], e[1]);
  }

  /** The modules of this process: each module's properties name it, its version and types. */
  static final class Modules
  {
    final Map<String, String> ownModules = new HashMap<>();
    final Map<String, String> ownTypes = new HashMap<>();
    final Map<String, String> ownPackages = new HashMap<>();
    final Map<String, String> versions = new HashMap<>();
  }

  static synchronized Modules modules()
  {
    if (modules != null) return modules;
    Modules ms = new Modules();
    for (Properties p : Registry.INSTANCE.getModuleProperties())
    {
      String name = p.getProperty("name");
      ms.versions.put(name, p.getProperty("vendorVersion", BAJA_VERSION));
      for (String c : p.getProperty("types", "").trim().split("\\s+"))
      {
        if (c.isEmpty()) continue;
        ms.ownModules.put(c, name);
        ms.ownPackages.put(c.substring(0, Math.max(0, c.lastIndexOf('.'))), name);
        String simple = c.substring(c.lastIndexOf('.') + 1);
        ms.ownTypes.put(name + ":" + (simple.startsWith("B") ? simple.substring(1) : simple), c);
      }
    }
    modules = ms;
    return ms;
  }

  public static String getModuleVersion(String module)
  {
    String v = modules().versions.get(module);
    return v == null ? BAJA_VERSION : v;
  }

  /** Every type of the own modules and every type loaded so far. */
  public static Type[] getTypes()
  {
    for (String spec : modules().ownTypes.keySet()) try { getType(spec); } catch (Exception e) { }
    return types.values().toArray(new Type[0]);
  }

  public static BModule getBajaModule() { return new BModule("baja"); }
  public static Registry getRegistry() { return Registry.INSTANCE; }
  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }
  /**
   * Always gives "en" in this stub, whatever the locale; the real framework reports the language
   * of its configured locale.
   */
  public static String getLanguage() { return "en"; }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  public static BStation getStation() { return station; }
  public static BComponentSpace getStationSpace() { return station == null ? null : station.getComponentSpace(); }
  public static BHost getLocalHost() { return BLocalHost.INSTANCE; }
  public static boolean isStationStarted() { return stationStarted; }
  public static boolean atSteadyState() { return steadyState; }

  /** Mounts the station in its own space and starts it; steady state follows. */
  public static void startStation(BStation s)
  {
    station = s;
    BComponentSpace space = new BComponentSpace(s.getStationName(), s);
    s.mount(space);
    s.start();
    stationStarted = true;
    s.fireStationStarted();
    steadyState = true;
    s.fireAtSteadyState();
  }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  static void registerService(BIService s)
  {
    for (Type t : s.getServiceTypes()) services.putIfAbsent(t, (BComponent)s);
  }

  static void unregisterService(BIService s)
  {
    for (Type t : s.getServiceTypes()) services.remove(t, (BComponent)s);
  }

  /** The running service of that type; ServiceNotFoundException when there is none. */
  public static BComponent getService(Type type)
  {
    BComponent s = services.get(type);
    if (s != null) return s;
    for (BComponent c : services.values()) if (c.getType().is(type)) return c;
    throw new ServiceNotFoundException(String.valueOf(type));
  }

  public static BComponent[] getServices()
  {
    return new java.util.LinkedHashSet<>(services.values()).toArray(new BComponent[0]);
  }

  public static final String BAJA_VERSION = "3.8.41";

  static final Log log = Log.getLog("sys");

  /** The engine thread: posted invocations and the clock's tickets run here. */
  static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Sys:Engine");
    t.setDaemon(true);
    return t;
  });

  private static Modules modules;
  private static volatile BStation station;
  private static volatile boolean stationStarted;
  private static volatile boolean steadyState;
}

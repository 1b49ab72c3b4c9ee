// Stand-in for the host framework: a named log written to standard error.
package javax.baja.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Log
{
  public static Log getLog(String name) { return logs.computeIfAbsent(name, Log::new); }

  protected Log(String name) { this.name = name; }

  public boolean isTraceOn() { return trace; }

  public void trace(String msg) { if (trace) print("TRACE", msg, null); }
  public void message(String msg) { print("MESSAGE", msg, null); }
  public void warning(String msg) { print("WARNING", msg, null); }
  public void warning(String msg, Throwable t) { print("WARNING", msg, t); }
  public void error(String msg) { print("ERROR", msg, null); }
  public void error(String msg, Throwable t) { print("ERROR", msg, t); }

  private void print(String level, String msg, Throwable t)
  {
    System.err.println(level + " [" + name + "] " + msg);
    if (t != null) t.printStackTrace();
  }

  private final String name;
  /**
   * Trace is fixed for each log when it is made, from the system property log.trace. The
   * framework's logs take their level from its log settings instead.
   */
  private final boolean trace = Boolean.getBoolean("log.trace");
  private static final Map<String, Log> logs = new ConcurrentHashMap<>();
}

// Stand-in for the host framework: the component tree of one station, with handles.
package javax.baja.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace
  extends BObject
{
  public BComponentSpace(String name, BComponent root)
  {
    this.name = name;
    this.root = root;
  }

  public String getSpaceName() { return name; }
  public BComponent getRootComponent() { return root; }
  public BComponent findByHandle(Object handle) { return handles.get(String.valueOf(handle)); }
  public boolean isProxyComponentSpace() { return false; }
  /** Runs an action of a component of a proxy space where the component lives (a session's space: remotely). */
  public BValue invokeProxy(BComponent c, Action a, BValue arg) { return c.doInvoke(a, arg, null); }
  public BOrd getNavOrd() { return BOrd.make("station:"); }
  public BOrd getOrdInSession() { return BOrd.make("station:"); }

  /** The session this space is reached through; null for the station's own space. */
  public BISession getSession() { return session; }
  public void setSession(BISession s) { session = s; }

  /** Gives the component a handle of this space, unless it has one already. */
  public void register(BComponent c)
  {
    if (c.getHandle() == null) c.setHandle(Integer.toHexString(next.incrementAndGet()));
    handles.put((String)c.getHandle(), c);
  }

  public void unregister(BComponent c)
  {
    if (c.getHandle() != null) handles.remove(c.getHandle(), c);
  }

  private final String name;
  private final BComponent root;
  private final Map<String, BComponent> handles = new ConcurrentHashMap<>();
  private final AtomicInteger next = new AtomicInteger();
  private volatile BISession session;

  public static final Type TYPE = Sys.loadType(BComponentSpace.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: the station's users, BUser-valued properties named after the
// users; userEvent fires when one is added, removed, replaced or edited.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BUserService
  extends BComponent
  implements BIService
{
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);
  public static final Topic userEvent = newTopic(0, null);

  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }
  public boolean isDistributable() { return true; }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  public void added(Property p, Context cx) { if (get(p) instanceof BUser) fireUserEvent(this, BUserEvent.ADDED, p.getName(), cx); }
  public void removed(Property p, Context cx) { fireUserEvent(this, BUserEvent.REMOVED, p.getName(), cx); }
  public void changed(Property p, Context cx) { if (get(p) instanceof BUser) fireUserEvent(this, BUserEvent.CHANGED, p.getName(), cx); }

  /** Fires the userEvent topic of the service or prototypes component c, if it has one. */
  static void fireUserEvent(BComponent c, int id, String name, Context cx)
  {
    Topic t = c.getTopic("userEvent");
    if (t != null && c.isRunning()) c.fire(t, new BUserEvent(id, name), cx);
  }

  public static final Type TYPE = Sys.loadType(BUserService.class);
  public Type getType() { return TYPE; }
}

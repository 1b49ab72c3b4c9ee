// Stand-in for the host framework: the user prototypes, BUser-valued properties named after them.
package javax.baja.user;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BUserPrototypes
  extends BComponent
{
  public static final Property defaultPrototype = newProperty(0, new BUser(), null);
  public static final Topic userEvent = newTopic(0, null);

  public BUser getDefaultPrototype() { return (BUser)get(defaultPrototype); }

  public String[] getPrototypeNames()
  {
    List<String> r = new ArrayList<>();
    for (Property p : getPropertiesArray()) if (get(p) instanceof BUser) r.add(p.getName());
    return r.toArray(new String[0]);
  }

  public void added(Property p, Context cx) { BUserService.fireUserEvent(this, BUserEvent.ADDED, p.getName(), cx); }
  public void removed(Property p, Context cx) { BUserService.fireUserEvent(this, BUserEvent.REMOVED, p.getName(), cx); }
  public void changed(Property p, Context cx) { BUserService.fireUserEvent(this, BUserEvent.CHANGED, p.getName(), cx); }

  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a user was added, removed or changed.
package javax.baja.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserEvent
  extends BStruct
{
  public static final int ADDED = 0, REMOVED = 1, CHANGED = 2;
  public static final Property id = newProperty(0, 0, null);
  public static final Property userName = newProperty(0, "", null);

  public BUserEvent() {}
  public BUserEvent(int i, String name) { setInt(id, i); setString(userName, name); }
  public int getId() { return getInt(id); }
  public String getUserName() { return getString(userName); }

  public static final Type TYPE = Sys.loadType(BUserEvent.class);
  public Type getType() { return TYPE; }
}

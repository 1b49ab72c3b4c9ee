// Stand-in for the host framework: a user of the station. Its version changes with each edit made
// while it runs (a new running user gets one), and the edit is told to its parent's userEvent.
package javax.baja.user;

import java.util.concurrent.atomic.AtomicLong;

import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  public static final Property networkUser = newProperty(0, false, null);
  public static final Property prototypeName = newProperty(0, "", null);
  public static final Property version = newProperty(1, "", null);
  public static final Property prototypeVersion = newProperty(1, "", null);
  public static final Property permissions = newProperty(0, BPermissions.none, null);

  public boolean getNetworkUser() { return getBoolean(networkUser); }
  public void setNetworkUser(boolean v) { setBoolean(networkUser, v); }
  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v); }
  public String getVersion() { return getString(version); }
  public String getPrototypeVersion() { return getString(prototypeVersion); }
  public void setPrototypeVersion(String v) { setString(prototypeVersion, v); }
  public BPermissions getPermissions() { return (BPermissions)get(permissions); }
  public void setPermissions(BPermissions v) { set(permissions, v); }

  /** The same permissions on every component here. */
  public BPermissions getPermissionsFor(BComponent c) { return getPermissions(); }

  public void check(BComponent c, BPermissions p)
  {
    if (!getPermissionsFor(c).includes(p)) throw new PermissionException(getName() + " lacks " + p + " on " + c.toPathString());
  }

  public void started() throws Exception
  {
    if (getVersion().isEmpty()) setString(version, String.valueOf(versions.incrementAndGet()));
  }

  public void changed(Property p, Context cx)
  {
    if (p == version || p == prototypeVersion) return;
    setString(version, String.valueOf(versions.incrementAndGet()));
    BComplex parent = getParent();
    if (parent instanceof BComponent) BUserService.fireUserEvent((BComponent)parent, BUserEvent.CHANGED, getName(), cx);
  }

  private static final AtomicLong versions = new AtomicLong(Clock.millis());

  public static final Type TYPE = Sys.loadType(BUser.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: credentials made of a user name and a password.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsernameAndPassword
  extends BStruct
  implements BICredentials
{
  public static final Property username = newProperty(0, "", null);
  /**
   * This stub holds the password as a plain string, while the framework keeps it in a BPassword
   * value.
   */
  public static final Property password = newProperty(0, "", null);

  public BUsernameAndPassword() {}
  public BUsernameAndPassword(String user, String pass) { setString(username, user); setString(password, pass); }
  public String getUsername() { return getString(username); }
  public String getPassword() { return getString(password); }

  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);
  public Type getType() { return TYPE; }
}

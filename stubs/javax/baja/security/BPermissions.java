// Stand-in for the host framework: what a user may do on a component (operator/admin read, write,
// invoke); a higher level implies the lower, write and invoke imply read.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions
  extends BSimple
{
  public static final int OPERATOR_READ = 1, OPERATOR_WRITE = 2, OPERATOR_INVOKE = 4, ADMIN_READ = 8, ADMIN_WRITE = 16, ADMIN_INVOKE = 32;
  private static final String codes = "rwiRWI";

  public static BPermissions make(int mask)
  {
    if ((mask & ADMIN_WRITE) != 0) mask |= OPERATOR_WRITE;
    if ((mask & ADMIN_INVOKE) != 0) mask |= OPERATOR_INVOKE;
    if ((mask & (ADMIN_WRITE | ADMIN_INVOKE)) != 0) mask |= ADMIN_READ;
    if ((mask & (ADMIN_READ | OPERATOR_WRITE | OPERATOR_INVOKE)) != 0) mask |= OPERATOR_READ;
    return new BPermissions(mask);
  }
  private BPermissions(int mask) { this.mask = mask; }

  public boolean includes(BPermissions p) { return (mask & p.mask) == p.mask; }
  public boolean hasOperatorRead() { return (mask & OPERATOR_READ) != 0; }
  public boolean hasOperatorWrite() { return (mask & OPERATOR_WRITE) != 0; }
  public boolean hasOperatorInvoke() { return (mask & OPERATOR_INVOKE) != 0; }
  public boolean hasAdminRead() { return (mask & ADMIN_READ) != 0; }
  public boolean hasAdminWrite() { return (mask & ADMIN_WRITE) != 0; }
  public boolean hasAdminInvoke() { return (mask & ADMIN_INVOKE) != 0; }

  /** One letter per right: rwi operator, RWI admin. */
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 6; ++i) if ((mask & (1 << i)) != 0) s.append(codes.charAt(i));
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    int m = 0;
    for (char c : s.toCharArray()) if (codes.indexOf(c) >= 0) m |= 1 << codes.indexOf(c);
    return make(m);
  }

  private final int mask;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions all = make(63);
  public static final BPermissions operatorWrite = make(OPERATOR_WRITE);
  public static final BPermissions adminWrite = make(ADMIN_WRITE);
  public static final BPermissions DEFAULT = none;
  public static final Type TYPE = Sys.loadType(BPermissions.class);
  public Type getType() { return TYPE; }
}

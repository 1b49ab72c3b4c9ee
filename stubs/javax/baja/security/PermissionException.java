// Stand-in for the host framework: a user lacks a permission.
package javax.baja.security;

public class PermissionException
  extends javax.baja.sys.BajaRuntimeException
{
  public PermissionException(String msg) { super(msg); }
}

// Stand-in for the host framework: a login was refused (no password is checked here).
package javax.baja.security;

public class AuthenticationException
  extends Exception
{
  public AuthenticationException(String msg) { super(msg); }
}

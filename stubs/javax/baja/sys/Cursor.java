// Stand-in for the host framework: a forward-only cursor.
package javax.baja.sys;

public interface Cursor
{
  boolean next();
  BObject get();
  Context getContext();
}

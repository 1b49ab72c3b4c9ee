// Stand-in for the host framework: anything that reads as a boolean.
package javax.baja.sys;

public interface BIBoolean
  extends BInterface
{
  boolean getBoolean();
  Type TYPE = Sys.loadType(BIBoolean.class);
}

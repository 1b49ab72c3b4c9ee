// Stand-in for the host framework: the root of the typed interfaces.
package javax.baja.sys;

public interface BInterface
{
  Type getType();
}

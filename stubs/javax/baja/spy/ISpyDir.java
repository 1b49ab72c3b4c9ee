// Stand-in for the host framework: a spy page with child pages.
package javax.baja.spy;

public interface ISpyDir
{
  String[] list();
  Spy find(String name);
}

// Stand-in for the host framework: an editor's value could not be saved.
package javax.baja.workbench;

public class CannotSaveException
  extends Exception
{
  public CannotSaveException(String msg) { super(msg); }
}

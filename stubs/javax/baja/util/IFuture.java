// Stand-in for the host framework: the result of work that runs later.
package javax.baja.util;

public interface IFuture
{
  boolean isFinished();
}

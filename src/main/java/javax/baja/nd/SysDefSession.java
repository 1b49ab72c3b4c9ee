package javax.baja.nd;

import javax.baja.nre.util.Array;
import javax.baja.sys.Context;

/**
 * SysDefSession is an open session on a system definition provider.
 */
public interface SysDefSession
  extends Context
{
  /** Is the session still open? */
  public boolean isOpen();

  /** Close the session. */
  public void close();

  /** The BTypeSpecs of the services running on a station. */
  public Array getServices(BINiagaraStation station);
}

package javax.baja.nd;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;

/**
 * BINiagaraStation is a station of the network, either a live
 * station of the driver or a station record of the system definition.
 */
public interface BINiagaraStation
{
  public String getStationName();

  public boolean isEngaged(String interestId);

  public void engageNoRetry(String interestId)
    throws Exception;

  public void engageNoRetry(String interestId, long failFastPeriod)
    throws Exception;

  public void engageRetry(String interestId)
    throws Exception;

  public void disengage(String interestId);

  public BValue invokeAction(BOrd componentOrd, String actionName, BValue arg)
    throws Exception;
}

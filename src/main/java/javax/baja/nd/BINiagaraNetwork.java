package javax.baja.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINiagaraNetwork is the service type of the network of Niagara stations.
 */
public interface BINiagaraNetwork
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BINiagaraNetwork.class);
}

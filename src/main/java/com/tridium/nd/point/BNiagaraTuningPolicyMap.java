package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tuning policy map for Niagara points.
 *
 */
public class BNiagaraTuningPolicyMap
  extends BTuningPolicyMap
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//region Properties
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>defaultPolicy</code> property.
   */
  public static final Property defaultPolicy = newProperty(0, new BNiagaraTuningPolicy());
  
//endregion Properties
  
//region Type
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The default policy is a BNiagaraTuningPolicy, so getNiagaraTuningPolicy's cast holds for the
   * fallback policy.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicyMap.class);
  
//endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
//region Children
////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////
  
  public boolean isChildLegal(BComponent child)
  {
    // Only Niagara tuning policies may be added, which keeps BNiagaraProxyExt's cast to
    // BNiagaraTuningPolicy valid for every policy in this map.
    return child instanceof BNiagaraTuningPolicy;
  }
  
//endregion Children

}

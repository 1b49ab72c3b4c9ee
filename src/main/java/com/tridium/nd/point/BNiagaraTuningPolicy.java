package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara point tuning policy.
 *
 */
public class BNiagaraTuningPolicy
  extends BTuningPolicy
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//region Properties
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>minWriteTime</code> property.
   */
  public static final Property minWriteTime = newProperty(Flags.HIDDEN, BRelTime.make(0));
  
  /**
   * Slot for the <code>maxWriteTime</code> property.
   */
  public static final Property maxWriteTime = newProperty(Flags.HIDDEN, BRelTime.make(0));
  
  /**
   * Slot for the <code>writeOnStart</code> property.
   */
  public static final Property writeOnStart = newProperty(Flags.HIDDEN, false);
  
  /**
   * Slot for the <code>writeOnEnabled</code> property.
   */
  public static final Property writeOnEnabled = newProperty(Flags.HIDDEN, false);
  
  /**
   * Slot for the <code>writeOnUp</code> property.
   */
  public static final Property writeOnUp = newProperty(Flags.HIDDEN, false);
  
//endregion Properties
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
//region Update Times
  public final static BRelTime MIN_SEND_TIME_DEFAULT = BRelTime.make( 1000 );
  /**
   * 15 * 60 * 1000 = 900000 ms, or 15 minutes. The minimum default above is 1000 ms, or 1 second.
   * These two constants are the defaults of the minUpdateTime and maxUpdateTime properties below,
   * and they are separate from the write-time properties, which default to 0.
   */
  public final static BRelTime MAX_SEND_TIME_DEFAULT = BRelTime.make( 15 * 60 * 1000 );        // 15 minutes

  /**
   * Slot for the <code>minUpdateTime</code> property.
   * Minimum update time
   * @see #getMinUpdateTime
   * @see #setMinUpdateTime
   */
  public static final Property minUpdateTime = newProperty(0, MIN_SEND_TIME_DEFAULT, null);
  
  /**
   * Get the <code>minUpdateTime</code> property.
   * @see #minUpdateTime
   */
  public BRelTime getMinUpdateTime() { return (BRelTime)get(minUpdateTime); }
  
  /**
   * Set the <code>minUpdateTime</code> property.
   * @see #minUpdateTime
   */
  public void setMinUpdateTime(BRelTime v) { set(minUpdateTime, v, null); }
  
  /**
   * Slot for the <code>maxUpdateTime</code> property.
   * Maximum update time
   * @see #getMaxUpdateTime
   * @see #setMaxUpdateTime
   */
  public static final Property maxUpdateTime = newProperty(0, MAX_SEND_TIME_DEFAULT, null);
  
  /**
   * Get the <code>maxUpdateTime</code> property.
   * @see #maxUpdateTime
   */
  public BRelTime getMaxUpdateTime() { return (BRelTime)get(maxUpdateTime); }
  
  /**
   * Set the <code>maxUpdateTime</code> property.
   * @see #maxUpdateTime
   */
  public void setMaxUpdateTime(BRelTime v) { set(maxUpdateTime, v, null); }
  
//endregion Update Times
  
//region Type
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The write-related properties above redeclare the inherited slots with new flags and defaults:
   * zero times and no writes on start, enable or up. This fits the proxies, which are read-only.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicy.class);
  
//endregion Type
  
}

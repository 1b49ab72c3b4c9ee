/*
 * Records, on a component, the ord of the station that a synced user came from.
 */
package com.tridium.nd.user;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Extension that records the source station
 * for user synchronization.
 *
 */
public class BUserSyncExt
  extends BComponent
{
  /**
   * Read-only for users, with BOrd.NULL until a source is set. The setter passes a null context.
   */
  public static final Property sourceStation = 
    newProperty(Flags.READONLY, BOrd.NULL, null);
  public BOrd getSourceStation() { return (BOrd)get(sourceStation); }
  public void setSourceStation(BOrd v) { set(sourceStation, v, null); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserSyncExt.class);
}

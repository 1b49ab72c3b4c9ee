package com.tridium.nd.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPersistTask
  extends BRetryableAction
{
  ////////////////////////////////////////////////////////////////////////////
  // Property "delay"
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#getDelay
   * @see com.tridium.nd.sysdef.BPersistTask#setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(2), BFacets.make("min", BRelTime.makeSeconds(1)));
  
  /**
   * Get the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }
  
  /**
   * Set the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }
  
  ////////////////////////////////////////////////////////////////////////////
  // Property "retryInterval"
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#getRetryInterval
   * @see com.tridium.nd.sysdef.BPersistTask#setRetryInterval
   */
  public static final Property retryInterval = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.makeSeconds(15)));
  
  /**
   * Get the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }
  
  /**
   * Set the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPersistTask.class);

  /**
   * Persist the station sysdef.
   */
  protected void doExecution()
    throws Exception
  {
    ProviderSession session = null;
    try
    {
      // The task sits in a provider station, which sits in the network. The station is the parent
      // and the network is the grandparent.
      BNiagaraNetwork network = (BNiagaraNetwork)getParent().getParent();
      session = network.getSysDefProvider().createSession("persist", null);

      // Syncs are scheduled only when persisting reported changes other than NONE. Exceptions
      // propagate out of doExecution, and the session is still closed in finally.
      BResolveBits changes = session.persist((BProviderStation)getParent());

      // We changed something, should notify
      if (!changes.equals(BResolveBits.NONE))
      {
        // Persisted changes are pushed in both directions, to subordinates and to supervisors.
        network.scheduleSync(BStationRole.subordinate);
        network.scheduleSync(BStationRole.supervisor);
      }
    }
    finally
    {
      if (session != null) { session.close(); }
    }
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

 /**
  * No-Arg constructor.
  */
  public BPersistTask()
  {
  }
}

package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * This class is responsible for syncing the station with its peer.
 *
 */
public class BSyncTask
  extends BRetryableAction
{

  public BRelTime getDelay() { return (BRelTime)get(delay); }
  public void setDelay(BRelTime v) { set(delay, v, null); }
  /**
   * Interval between retry attempts.
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(1), BFacets.make("min", BRelTime.DEFAULT));

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "requestReciprocatedSync"

  /**
   * Get the {@code requestReciprocatedSync} property.
   * @see #requestReciprocatedSync
   */
  public boolean getRequestReciprocatedSync() { return getBoolean(requestReciprocatedSync); }

  /**
   * Set the {@code requestReciprocatedSync} property.
   * @see #requestReciprocatedSync
   */
  public void setRequestReciprocatedSync(boolean v) { setBoolean(requestReciprocatedSync,v,null); }

  /**
   * When set, a sync is run so that both sides have the latest data.
   */
  public static final Property requestReciprocatedSync = newProperty(Flags.HIDDEN, false, null);

  //endregion Property "requestReciprocatedSync"

  //region Property "signalPurge"

  /**
   * Get the {@code signalPurge} property.
   * @see #signalPurge
   */
  public boolean getSignalPurge() { return getBoolean(signalPurge); }

  /**
   * Set the {@code signalPurge} property.
   * @see #signalPurge
   */
  public void setSignalPurge(boolean v) { setBoolean(signalPurge,v,null); }

  /**
   * When true, this peer desires/signals that the SysDefProvider be purged of items as
   * appropriate.
   */
  public static final Property signalPurge = newProperty(Flags.HIDDEN, false, null);

  //endregion Property "signalPurge"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSyncTask.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BNiagaraSysDefDeviceExt getExt()
  {
    return ((BNiagaraSysDefDeviceExt)getParent());
  }

  protected BNiagaraStation getStation()
  {
    return (BNiagaraStation)getExt().getDevice();
  }

  protected void doExecution() throws Exception
  {
    final BNiagaraSysDefDeviceExt sysdefExt = getExt();
    final BFoxClientConnection conn = sysdefExt.getClientConnection();
    final BFoxClientConnection.Interest interest = getExt().makeInterest("syncTask");
    try
    {
      if (!sysdefExt.isOperational())
        throw new SysDefException("The SysDef extension is not operational: " + sysdefExt.getStatus());
      // Sync is refused until the role manager's actual role matches its desired role. Its fault
      // cause is included in the message.
      if (!sysdefExt.getRoleManager().isRoleSynced()) 
        throw new SysDefException("The role manager has not sync'd the roles yet. "+sysdefExt.getRoleManager().getFaultCause());
      // Peers are not engaged. Ordinal 0 purges the local provider, and the other known ordinals
      // sync over the channel.
      if (!sysdefExt.getRole().isPeer()) conn.engageNoRetry(interest);
      switch (sysdefExt.getRole().getOrdinal())
      {
        case BStationRole.PEER: getStation().getNiagaraNetwork().getSysDefProvider().purge(); break;
        case BStationRole.SUBORDINATE: sysdefExt.getSysDefChannel().syncToSubordinate(this); break;
        case BStationRole.SUPERVISOR: sysdefExt.getSysDefChannel().syncToSupervisor(this); break;
        // Any ordinal other than 0, 1 or 2 fails the run.
        default: throw new IllegalStateException("Unexpected Role: " + sysdefExt.getRole());
      }
      // Both flags are cleared only after a successful run. If the run throws, they stay set.
      // Clearing them does not trigger another run, because changed() acts only on true.
      setRequestReciprocatedSync(false);
      setSignalPurge(false);
    }
    finally
    {
      // There is no catch here, so failures reach BRetryableAction after the interest is released.
      if (conn.isEngaged(interest)) conn.disengage(interest);
    }
  }

  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action == execute)
    {
      final BNiagaraStation station = getStation();
      if (station != null)
      {
        station.getWorker().postAsync(
          new Invocation(this, action, argument, cx));
        return null;
      }
    }
    return super.post(action, argument, cx);
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) return;
    // Only a change to true starts a run; setting a flag to false does nothing.
    if (property == requestReciprocatedSync)
    {
      if (getRequestReciprocatedSync()) execute();
    }
    else if (property == signalPurge)
    {
      if (getSignalPurge()) execute();
    }
  }

}

/*
 * Pushes desiredRole to the remote station through the sysdef extension's Fox connection, as a
 * retryable action that must sit under a BNiagaraSysDefDeviceExt. While the component is running,
 * a change to desiredRole starts execute if it differs from actualRole, or stops retrying if it
 * matches. Execute is queued on the station's worker thread when a station is present. doExecution
 * engages a connection interest, calls changeRole on the sysdef channel, and disengages before it
 * rethrows any failure. Canceling drops the pending change by copying actualRole back into
 * desiredRole.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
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
 * This class is responsible for transitioning the station role.
 *
 */
public class BRoleManager
  extends BRetryableAction
{

  public BRelTime getDelay() { return (BRelTime)get(delay); }
  public void setDelay(BRelTime v) { set(delay, v, null); }
  /**
   * Interval between retry attempts.
   */
  public static final Property delay = newProperty(Flags.HIDDEN, BRelTime.makeSeconds(0), BFacets.make("min", BRelTime.makeSeconds(0)));

  public BStationRole getActualRole() { return (BStationRole)get(actualRole); }
  public void setActualRole(BStationRole v) { set(actualRole, v, null); }
  /**
   * The actual station role currently set into the Niagara station.
   */
  public static final Property actualRole = newProperty(Flags.READONLY, BStationRole.peer, null);

  public BStationRole getDesiredRole() { return (BStationRole)get(desiredRole); }
  public void setDesiredRole(BStationRole v) { set(desiredRole, v, null); }
  /**
   * The desired station role.
   * Once this role is set, then the Role Manager will run and
   * this property will equal the actualRole property.
   */
  public static final Property desiredRole = newProperty(0, BStationRole.peer, null);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleManager.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final boolean isRoleSynced()
  {
    // BSyncTask's doExecution will not run a sync until this returns true.
    return getActualRole().equals(getDesiredRole());
  }

  protected BNiagaraSysDefDeviceExt getExt()
  {
    // The cast relies on isParentLegal, which allows only a BNiagaraSysDefDeviceExt as parent.
    return ((BNiagaraSysDefDeviceExt)getParent());
  }

  protected void doExecution() throws Exception
  {
    final BNiagaraSysDefDeviceExt sysdefExt = getExt();
    final BFoxClientConnection conn = sysdefExt.getClientConnection();
    final BFoxClientConnection.Interest interest = sysdefExt.makeInterest("changeRole");
    // The failure is held so the finally block can disengage first and then rethrow the original
    // exception unchanged.
    Exception exception = null;//don't mask this guy - let him explain what happened
    try
    {
      // When the extension is not operational, no role change is sent, and a SysDefException
      // carrying the extension status is thrown instead.
      if (sysdefExt.isOperational())
      {
        conn.engageNoRetry(interest);
        sysdefExt.getSysDefChannel().changeRole(getDesiredRole());
      }
      else
      {
        exception = new SysDefException(
          "The SysDef extension is not operational: " + sysdefExt.getStatus());
      }
    }
    catch (Exception e)
    {
      exception = e;
    }
    finally
    {
      // The interest is checked because it is never engaged when the extension was not operational
      // or engageNoRetry itself failed.
      if (conn.isEngaged(interest)) conn.disengage(interest);
      if (exception != null) throw exception;
    }
  }

  protected void canceled()
  {
    // This makes desiredRole equal to actualRole, so isRoleSynced becomes true. While running, the
    // resulting changed callback takes the stopRetrying branch.
    setDesiredRole(getActualRole());
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Property changes are ignored until the component is running.
    if (!isRunning()) return;
    if (property == desiredRole)
    {
      if (!getDesiredRole().equals(getActualRole())) execute();
      else                                           stopRetrying();
    }
  }

  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action == execute)
    {
      final BNiagaraStation station = (BNiagaraStation)getExt().getDevice();
      if (station != null)
      {
        // This runs asynchronously on the station worker and returns no future. Without a station,
        // the superclass handles the post.
        station.getWorker().postAsync(
          new Invocation(this, action, argument, cx));
        return null;
      }
    }
    return super.post(action, argument, cx);
  }

  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BNiagaraSysDefDeviceExt);
  }

  public String toString(Context cx)
  {
    // Shows only the actual role, not any pending desired role.
    return getActualRole().toString(cx);
  }

}

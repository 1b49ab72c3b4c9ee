// Stand-in for the host framework: a unit of work under a descriptor device ext. Invoking execute
// marks it pending and hands it to postExecute (by default the engine thread runs doExecute);
// nothing runs while it is unoperational. executeInProgress/Ok/Fail record the outcome.
package javax.baja.driver.util;

import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BDescriptor
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  /**
   * This stub only stores executionTime and never invokes execute from it, whereas a Niagara
   * descriptor runs execute when this trigger fires.
   */
  public static final Property executionTime = newProperty(0, new javax.baja.control.trigger.BTimeTrigger(), null);
  public static final Property status = newProperty(3, BStatus.ok, null);
  public static final Property state = newProperty(3, BDescriptorState.idle, null);
  public static final Property lastAttempt = newProperty(3, BAbsTime.NULL, null);
  public static final Property lastSuccess = newProperty(3, BAbsTime.NULL, null);
  public static final Property lastFailure = newProperty(3, BAbsTime.NULL, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Action execute = newAction(16, null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public BStatus getStatus() { return (BStatus)get(status); }
  public BDescriptorState getState() { return (BDescriptorState)get(state); }
  public void setState(BDescriptorState v) { set(state, v); }
  public String getFaultCause() { return getString(faultCause); }
  public void execute() { invoke(execute, null, null); }

  public BDescriptorDeviceExt getDeviceExt() { return BDevice.ancestor(this, BDescriptorDeviceExt.class); }

  public BDevice getDevice() { return getDeviceExt() == null ? null : getDeviceExt().getDevice(); }
  public boolean isDisabled() { return !getEnabled() || getDevice() != null && getDevice().getStatus().isDisabled(); }
  /** Outside a descriptor device ext it cannot work at all. */
  public boolean isFatalFault() { return getDeviceExt() == null; }
  public boolean isUnoperational() { return isFatalFault() || isDisabled(); }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action != execute) return super.post(action, arg, cx);
    if (isUnoperational()) return null;
    setState(BDescriptorState.pending);
    return postExecute(action, arg, cx);
  }

  protected IFuture postExecute(Action action, BValue arg, Context cx) { return super.post(action, arg, cx); }
  public abstract void doExecute();

  public void executeInProgress() { setState(BDescriptorState.inProgress); set(lastAttempt, BAbsTime.now()); }

  public void executeOk()
  {
    set(lastSuccess, BAbsTime.now());
    setString(faultCause, "");
    set(status, BStatus.ok);
    setState(BDescriptorState.idle);
  }

  public void executeFail() { executeFail(""); }
  public void executeFail(Throwable e) { executeFail(String.valueOf(e)); }

  public void executeFail(String cause)
  {
    set(lastFailure, BAbsTime.now());
    setString(faultCause, cause);
    set(status, BStatus.make(BStatus.FAULT));
    setState(BDescriptorState.idle);
  }

  public static final Type TYPE = Sys.loadType(BDescriptor.class);
}

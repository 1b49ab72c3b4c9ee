package com.tridium.nd.sysdef;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.nd.BStationRole;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 *
 *  network:BNiagaraNetwork
 *    devices:BNiagaraStation
 *      deviceExt:BNiagaraSysDefDeviceExt
 *
 * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
 * for a {@link com.tridium.nd.BNiagaraStation}.
 */
public class BNiagaraSysDefDeviceExt
  extends BDeviceExt
  implements BINiagaraDeviceExt
{
////////////////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enabled} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getEnabled
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
  
  /**
   * Get the {@code enabled} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getStatus
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#status
   */
  public void setStatus(BStatus v) { set(status, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "faultCause"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code faultCause} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getFaultCause
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setFaultCause
   */
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code faultCause} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the {@code faultCause} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "roleManager"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code roleManager} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getRoleManager
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setRoleManager
   */
  public static final Property roleManager = newProperty(0, new BRoleManager(), null);
  
  /**
   * Get the {@code roleManager} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#roleManager
   */
  public BRoleManager getRoleManager() { return (BRoleManager)get(roleManager); }
  
  /**
   * Set the {@code roleManager} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#roleManager
   */
  public void setRoleManager(BRoleManager v) { set(roleManager, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "syncTask"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code syncTask} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getSyncTask
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setSyncTask
   */
  public static final Property syncTask = newProperty(0, new BSyncTask(), null);
  
  /**
   * Get the {@code syncTask} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#syncTask
   */
  public BSyncTask getSyncTask() { return (BSyncTask)get(syncTask); }
  
  /**
   * Set the {@code syncTask} property.
   * BNiagaraSysDefDeviceExt provides SysDef specific behavior and status information
   * for a {@link com.tridium.nd.BNiagaraStation}.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#syncTask
   */
  public void setSyncTask(BSyncTask v) { set(syncTask, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSysDefDeviceExt.class);

  public BStationRole getRole()
  {
    // The getter reports the role actually in effect, while setRole() only records the desired
    // role. A read right after a set can return the old role.
    return ((BRoleManager)get(roleManager)).getActualRole();
  }

  public void setRole(BStationRole role)
  {
    ((BRoleManager)get(roleManager)).setDesiredRole(role);
  }

  protected BNiagaraNetwork getNiagaraNetwork()
  {
    return ((BNiagaraStation)getDevice()).getNiagaraNetwork();
  }

  public boolean isOperational()
  {
    return isOperational(getStatus());
  }

  private final boolean isOperational(BStatus status)
  {
    // Only the disabled, down and fault bits count. Any other status bit leaves the extension
    // operational.
    return
      !status.isDisabled() &&
      !status.isDown() &&
      !status.isFault();
  }

  public final BFoxClientConnection getClientConnection()
  {
    return ((BNiagaraStation)getParent()).getClientConnection();
  }

  public final BFoxServerConnection getServerConnection()
  {
    return ((BNiagaraStation)getParent()).getServerConnection();
  }

  public final BSysDefChannel getSysDefChannel()
  {
    // This finds the channel named "sysdef" on the client connection. It requires a client
    // connection to exist.
    return (BSysDefChannel)getClientConnection().getChannels().get("sysdef", BSysDefChannel.TYPE);
  }

  public final static class SysDefInterest implements BFoxClientConnection.Interest
  {
    public SysDefInterest(String text)
    {
      this.text = text;
      this.creation = BAbsTime.now();
    }

    public final int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // A null field adds 0. Otherwise the hash folds in the creation time, then the text, with
      // multiplier 31, starting from 1.
      result = prime * result + ((creation == null) ? 0 : creation.hashCode());
      result = prime * result + ((text == null) ? 0 : text.hashCode());
      return result;
    }

    public final String toString()
    {
      return text + ". Created: " + creation;
    }

    String text;
    BAbsTime creation;
  }

  public SysDefInterest makeInterest(String text)
  {
    // The device name is prefixed to the text, giving "station: text". toString() then appends ".
    // Created: " and the creation time.
    return new SysDefInterest(getDevice().getName() + ": " + text);
  }

  public void clientClosed()
  {
  }

  public void clientOpened()
  {
    FoxMessage remoteHello = getClientConnection().session().getRemoteHello();
    // A remote hello without sysDefVersion is treated as version "0". The compatibility check then
    // decides whether that remote is faulted.
    remoteSysDefVersion = new Version(remoteHello.getString("sysDefVersion", "0"));
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible(remoteSysDefVersion);
    updateStatus();
  }

  public void serverClosed()
  {
  }

  public void serverOpened()
  {
    FoxMessage remoteHello  = getServerConnection().session().getRemoteHello();
    remoteSysDefVersion = new Version(remoteHello.getString("sysDefVersion", "0"));
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible(remoteSysDefVersion);
    updateStatus();
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) return;

    if (property == enabled)
    {
      updateStatus();
    }
    else if (property == status)
    {
      // Work is triggered only on a transition into an operational status, not on every status
      // write. A pending role retry takes priority over a plain sync.
      if (becameOperational())
      {
        if (log.isTraceOn())
          log.trace(getDevice().getName() + " SysDef extension became operational.");
        if (getRoleManager().isRetryCondition())
          getRoleManager().execute();
        else
          getSyncTask().execute();
      }
      
      // prevStatus is updated after every status change, so the next comparison sees this value.
      // It starts as ok, which counts as operational. A first status that is already operational
      // therefore triggers nothing.
      prevStatus = getStatus();
    }
  }

  private final boolean becameOperational()
  {
    return
      !isOperational(prevStatus) &&
      isOperational(getStatus());
  }

  public void updateStatus()
  {
    BStatus device = getDevice().getStatus();
    BStatus status = getStatus();

    // The new status starts from the current status, so bits not handled here are kept. Disabled
    // is set when either the device or this extension is disabled. Down follows the device, and
    // fault follows remote compatibility.
    status = BStatus.makeDisabled(status, device.isDisabled() || !getEnabled());
    status = BStatus.makeDown(status, device.isDown());
    status = BStatus.makeFault(status, !remoteIsCompatible);

    // The fault cause is cleared whenever the remote is compatible. It is set only together with
    // the fault bit, so the two stay in step.
    if (remoteIsCompatible)
    {
      setFaultCause("");
    }
    else
    {
      setFaultCause(
          "Fault: " + 
          getDevice().getName() + " SysDef version " + 
          remoteSysDefVersion + " is not compatible with this station's SysDef version: " +
          Sys.getBajaModule().getVendorVersion());
    }

    setStatus(status);
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static BIcon icon = BIcon.std("binding.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BStatus prevStatus;
  private Version remoteSysDefVersion;
  private boolean remoteIsCompatible;

  private final static Log log = Log.getLog("niagara.sysdef");

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

 /**
  * No-Arg constructor.
  */
  public BNiagaraSysDefDeviceExt()
  {
    initDefaults();
  }

  private final void initDefaults()
  {
    prevStatus = BStatus.ok;
    remoteSysDefVersion = Version.NULL;
    // Compatibility starts as true, so no fault is raised before any connection has reported a
    // remote SysDef version.
    remoteIsCompatible = true;
  }
}

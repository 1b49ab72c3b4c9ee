// Stand-in for the host framework: a driver network. At start it asks for its licence feature and
// goes to fault "unlicensed" without one; while it is ok it pings its enabled devices every few
// seconds.
package javax.baja.driver;

import javax.baja.license.Feature;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork
  extends BComponent
  implements BIDeviceFolder, BIStatus
{
  public static final Property status = newProperty(3, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Action ping = newAction(20, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v); }
  public String getFaultCause() { return getString(faultCause); }

  public abstract Type getDeviceType();
  public abstract Type getDeviceFolderType();
  public abstract Feature getLicenseFeature();
  public BDeviceNetwork getNetwork() { return this; }

  /** Every device under the network, in folders at any depth. */
  public BDevice[] getDevices() { return BDevice.descendants(this, BDevice.class, BDeviceFolder.class); }

  public void configFail(String cause) { fault = true; setString(faultCause, cause); updateStatus(); }
  public void configOk() { fault = false; setString(faultCause, ""); updateStatus(); }

  private void updateStatus()
  {
    set(status, BStatus.make((getEnabled() ? 0 : BStatus.DISABLED) | (fault ? BStatus.FAULT : 0)));
    for (BDevice d : getDevices()) d.updateStatus(false);
  }

  public void started() throws Exception
  {
    if (getLicenseFeature() == null) configFail("unlicensed");
    pinger = Clock.schedulePeriodically(this, PING_PERIOD, ping, null);
  }

  public void stopped() throws Exception { pinger.cancel(); }

  public void changed(Property p, Context cx) { if (p == enabled) updateStatus(); }

  public void doPing()
  {
    if (!getStatus().isOk()) return;
    for (BDevice d : getDevices())
      if (!d.getStatus().isDisabled())
        try { d.postPing(); } catch (RuntimeException e) { d.getLog().error("ping " + d.getName(), e); }
  }

  /**
   * The ping period is fixed at five seconds in this stub, whereas a Niagara network takes its
   * ping frequency from the settings of its monitor.
   */
  private static final BRelTime PING_PERIOD = BRelTime.makeSeconds(5);
  private volatile boolean fault;
  private Clock.Ticket pinger;

  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);
}

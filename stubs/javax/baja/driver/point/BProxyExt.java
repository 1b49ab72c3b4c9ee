// Stand-in for the host framework: the ext that makes a control point a proxy of a device value.
// Its parent point's subscription drives readSubscribed/readUnsubscribed; readOk/readFail and the
// device status set its status, and the parent point's out follows.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyExt
  extends BComponent
  implements BIStatus
{
  public static final Property status = newProperty(3, BStatus.stale, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public static final Property readValue = newProperty(3, new BStatusNumeric(), null);
  public static final Property deviceFacets = newProperty(0, javax.baja.sys.BFacets.NULL, null);
  /**
   * Conversion is a plain string that this stub never reads: readOk copies the device value into
   * readValue as it is, whereas a Niagara proxy ext converts device values through a conversion
   * object.
   */
  public static final Property conversion = newProperty(0, "default", null);
  public static final Property writeValue = newProperty(3, new BStatusNumeric(), null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public String getFaultCause() { return getString(faultCause); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  public BStatusValue getReadValue() { return (BStatusValue)get(readValue); }
  public boolean isDisabled() { return getStatus().isDisabled(); }

  public abstract Type getDeviceExtType();
  public abstract BReadWriteMode getMode();
  public abstract boolean write(Context cx);
  public abstract void readSubscribed(Context cx);
  public abstract void readUnsubscribed(Context cx);

  public BControlPoint getParentPoint() { return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null; }
  public boolean isParentPointSubscribed() { return getParentPoint() != null && getParentPoint().isSubscribed(); }
  public BPointDeviceExt getDeviceExt() { return BDevice.ancestor(this, BPointDeviceExt.class); }
  public BDevice getDevice() { return getDeviceExt() == null ? null : getDeviceExt().getDevice(); }

  /** The policy named tuningPolicyName in the network's tuningPolicies map, else its default. */
  public BTuningPolicy getTuningPolicy()
  {
    BDeviceNetwork n = getDevice() == null ? null : getDevice().getNetwork();
    BValue m = n == null ? null : n.get("tuningPolicies");
    return m instanceof BTuningPolicyMap ? ((BTuningPolicyMap)m).getPolicy(getTuningPolicyName()) : null;
  }

  public static final class Tuning
  {
    public long getLastReadTicks() { return lastRead; }
    volatile long lastRead;
  }
  public Tuning getTuning() { return tuning; }

  public void readOk(BStatusValue v)
  {
    tuning.lastRead = Clock.ticks();
    set(readValue, v.newCopy());
    fault = false;
    setString(faultCause, "");
    updateStatus();
  }

  public void readFail(String cause)
  {
    fault = true;
    setString(faultCause, cause);
    updateStatus();
  }

  /** Status from the device, enabled, the last read (stale before any); then the parent's out. */
  public void updateStatus()
  {
    BStatus d = getDevice() == null ? BStatus.ok : getDevice().getStatus();
    int bits = (!getEnabled() || d.isDisabled() ? BStatus.DISABLED : 0) | (d.isDown() ? BStatus.DOWN : 0)
      | (fault ? BStatus.FAULT : 0) | (tuning.lastRead == 0 ? BStatus.STALE : 0);
    set(status, BStatus.make(bits));
    BControlPoint p = getParentPoint();
    if (p != null && !p.isWritablePoint()) p.readProxy(tuning.lastRead == 0 ? null : getReadValue(), getStatus());
  }

  public void started() throws Exception { updateStatus(); }

  public void changed(Property p, Context cx) { if (p == enabled) updateStatus(); }

  public LinkCheck checkParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    return doCheckParentLink(source, sourceSlot, targetSlot, cx);
  }

  protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }

  private final Tuning tuning = new Tuning();
  private volatile boolean fault;

  public static final Type TYPE = Sys.loadType(BProxyExt.class);
}

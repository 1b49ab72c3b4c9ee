// Stand-in for the host framework: a point whose out is a value with a status. With a proxy ext
// its out follows what the ext reads, and its subscription drives the ext's reads.
package javax.baja.control;

import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint
  extends BComponent
  implements BIStatusValue
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  /** A plain component here stands for "no proxy". */
  public static final Property proxyExt = newProperty(0, new BComponent(), null);
  public static final Property out = newProperty(3, new BStatusNumeric(), null);

  public BFacets getFacets() { return (BFacets)get(facets); }
  public BProxyExt getProxyExt() { BValue v = get(proxyExt); return v instanceof BProxyExt ? (BProxyExt)v : null; }
  public void setProxyExt(BComponent v) { set(proxyExt, v); }
  public BStatusValue getOutStatusValue() { return (BStatusValue)get(out); }
  public BStatusValue getStatusValue() { return getOutStatusValue(); }
  public BStatus getStatus() { return getOutStatusValue().getStatus(); }
  public boolean isWritablePoint() { return false; }

  /** Called by the proxy ext: its value (null keeps the current one) with the ext status added. */
  public void readProxy(BStatusValue v, BStatus extStatus)
  {
    BStatusValue o = (BStatusValue)(v == null ? getOutStatusValue() : v).newCopy();
    o.setStatus(BStatus.make((v == null ? 0 : v.getStatus().getBits()) | extStatus.getBits()));
    set(out, o);
  }

  public void subscribed() { if (isRunning() && getProxyExt() != null) getProxyExt().readSubscribed(null); }
  public void unsubscribed() { if (isRunning() && getProxyExt() != null) getProxyExt().readUnsubscribed(null); }

  public LinkCheck checkLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    return getProxyExt() == null ? LinkCheck.makeValid() : getProxyExt().checkParentLink(source, sourceSlot, targetSlot, cx);
  }

  public static final Type TYPE = Sys.loadType(BControlPoint.class);
}

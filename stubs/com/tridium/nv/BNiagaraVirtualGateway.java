// Stand-in for the host framework: the virtual gateway of one remote station. Its virtual root
// stands for the remote station's root ("slot:/"); virtuals load on demand through the comms
// adapter, once the station adapter says virtuals are enabled and the policies' licence check
// has passed. loadNiagaraVirtualSlots and loadPartial are the work that follows that check.
package com.tridium.nv;


import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

public abstract class BNiagaraVirtualGateway
  extends BVirtualGateway
{
  public void setStationAdapter(INiagaraVirtualStationAdapter a) { stationAdapter = a; }
  public void setCommsAdapter(INiagaraVirtualCommsAdapter a) { commsAdapter = a; }
  public INiagaraVirtualStationAdapter getStationAdapter() { return stationAdapter; }
  public INiagaraVirtualCommsAdapter getCommsAdapter() { return commsAdapter; }

  public BNiagaraVirtualComponent getRootVirtual() { return (BNiagaraVirtualComponent)getVirtualSpace().getRootComponent(); }

  protected BVirtualComponent makeVirtualRoot()
  {
    BSlotInfo i = new BSlotInfo();
    i.setSlotName("virtual");
    i.setIsComponent(true);
    i.setSlotOrd(BOrd.make("slot:/"));
    return new BNiagaraVirtualComponent(i);
  }

  /** Every virtual made so far below the root. */
  public BNiagaraVirtualComponent[] getNiagaraVirtualComponents()
  {
    Array a = new Array(BNiagaraVirtualComponent.class);
    collect(getRootVirtual(), a);
    return (BNiagaraVirtualComponent[])a.trim();
  }

  private static void collect(BComponent c, Array a)
  {
    for (BComponent k : c.getChildComponents())
      if (k instanceof BNiagaraVirtualComponent) { a.add(k); collect(k, a); }
  }

  /** Virtuals enabled on the station and the licence check passed. */
  public boolean isVirtualsAllowed()
  {
    return stationAdapter != null && stationAdapter.isVirtualsEnabled() && stationAdapter.getNiagaraVirtualPolicies().isLicensed();
  }

  protected void loadVirtualSlots(BVirtualComponent c)
  {
    BNiagaraVirtualComponent v = (BNiagaraVirtualComponent)c;
    if (v.loaded || !isVirtualsAllowed()) return;
    try { v.loadNiagaraVirtualSlots(); }
    catch (Exception e) { stationAdapter.getLog().error("Cannot load virtuals of " + v.getPointId(), e); }
  }

  /** First makes what is missing on the path with one partial discovery (when allowed). */
  public BComponent resolveVirtualPath(VirtualPath path)
  {
    if (isVirtualsAllowed())
      try { loadPartial(path); }
      catch (Exception e) { stationAdapter.getLog().error("Cannot load " + path, e); }
    return super.resolveVirtualPath(path);
  }

  /** Makes the virtuals of the path that are not there yet, asking for all of them in one request. */
  public void loadPartial(VirtualPath path) throws Exception
  {
    String[] names = path.getNames();
    BComponent c = getRootVirtual();
    int i = 0;
    while (i < names.length && c.get(names[i]) instanceof BComponent) c = (BComponent)c.get(names[i++]);
    if (i == names.length) return;
    BOrd[] ords = new BOrd[names.length - i];
    StringBuilder p = new StringBuilder("virtual:");
    for (int k = 0; k < names.length; ++k)
    {
      p.append('/').append(names[k]);
      if (k >= i) ords[k - i] = BOrd.make(p.toString());
    }
    for (PartialSlotInfo s : commsAdapter.loadPartial(getRootVirtual().getNiagaraVirtualCompInfo().getSlotOrd(), ords, "loadPartial " + path))
    {
      if (i == names.length || c == null || !names[i].equals(s.info.getSlotName())) continue;
      c = ((BNiagaraVirtualComponent)c).addVirtual(s.info);
      ++i;
    }
  }

  /** Drops every virtual; they load again on demand (e.g. after virtualsEnabled changed). */
  public void refresh() { getRootVirtual().reset(); }

  /** Each virtual takes the station's status (and fault if its last load failed). */
  public void doDeviceStatusChanged() { setStatus(0); }

  /** Values no longer follow the remote station: the virtuals are stale until its status changes. */
  public void doClientClosed() { setStatus(BStatus.STALE); }

  private void setStatus(int bits)
  {
    BStatus s = stationAdapter == null ? BStatus.ok : stationAdapter.getStationStatus();
    for (BNiagaraVirtualComponent c : getNiagaraVirtualComponents())
    {
      BSlotInfo i = c.getNiagaraVirtualCompInfo();
      i.setStatus(BStatus.make(s.getBits() | bits | (i.getLastFailureCause().isEmpty() ? 0 : BStatus.FAULT)));
    }
  }

  /** A slot found by partial discovery, under its remote ord. */
  public static class PartialSlotInfo
  {
    public PartialSlotInfo(BOrd slotOrd, BSlotInfo info) { this.slotOrd = slotOrd; this.info = info; }
    public final BOrd slotOrd;
    public final BSlotInfo info;
  }

  private volatile INiagaraVirtualStationAdapter stationAdapter;
  private volatile INiagaraVirtualCommsAdapter commsAdapter;

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualGateway.class);
}

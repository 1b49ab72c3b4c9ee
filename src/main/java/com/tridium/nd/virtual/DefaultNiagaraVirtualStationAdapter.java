/*
 * Exposes a BNiagaraStation to the virtual-point code through INiagaraVirtualStationAdapter, with
 * each accessor forwarding to the wrapped station, its network or its points extension. The
 * station passed to the constructor is the only state and is used by every call. Proxy-extension
 * registration and the state lock both come from the station's points extension.
 */
package com.tridium.nd.virtual;

import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nv.BNiagaraVirtualPolicies;
import com.tridium.nv.INiagaraVirtualStationAdapter;
import com.tridium.nv.point.INiagaraProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.util.Version;

public class DefaultNiagaraVirtualStationAdapter
  implements INiagaraVirtualStationAdapter
{
  public String getStationName() { return station.getStationName(); }
  public BStatus getStationStatus() { return station.getStatus(); }
  public boolean isVirtualsEnabled() { return station.getVirtualsEnabled(); }
  public BNiagaraVirtualPolicies getNiagaraVirtualPolicies() { return station.getNiagaraNetwork().getVirtualPolicies(); }
  /**
   * Returns the points extension's own stateLock object, so callers synchronizing on it use the
   * same monitor as that extension.
   */
  public Object getStateLock() { return station.getPoints().stateLock; }
  public void registerProxyExt(INiagaraProxyExt proxyExt) { station.getPoints().registerProxyExt(proxyExt); }
  public void unregisterProxyExt(INiagaraProxyExt proxyExt)
  {
    // Returns early when the station has no points extension, so unregistering on such a station
    // does nothing.
    BNiagaraPointDeviceExt points = station.getPoints();
    if (points == null)
      return;
    points.unregisterProxyExt(proxyExt);
    // After unregistering, the client worker, when one exists, is also told that this proxy
    // extension stopped.
    if (points.clientWorker != null)
      points.clientWorker.stopped(proxyExt);
  }

  public Log getLog() { return log; }

  /**
   * An empty station version string falls back to defaultVer; otherwise the string is parsed, e.g.
   * "3.8" yields 3.8 whatever defaultVer is.
   */
  public Version getStationVersion(Version defaultVer) 
  { 
    Version ver = defaultVer;
    if (station.getVersion().length() > 0)
      ver = new Version(station.getVersion());
    return ver;
  }

  private static final Log log = Log.getLog("fox.niagaraVirtual"); 

  public DefaultNiagaraVirtualStationAdapter(BNiagaraStation station)
  {
    this.station = station;
  }

  private BNiagaraStation station;
}

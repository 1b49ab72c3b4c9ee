// Stand-in for the host framework: what a virtual gateway asks of the station it proxies.
package com.tridium.nv;

import com.tridium.nv.point.INiagaraProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatus;

public interface INiagaraVirtualStationAdapter
{
  BStatus getStationStatus();
  boolean isVirtualsEnabled();
  BNiagaraVirtualPolicies getNiagaraVirtualPolicies();
  Object getStateLock();
  void registerProxyExt(INiagaraProxyExt proxyExt);
  void unregisterProxyExt(INiagaraProxyExt proxyExt);
  Log getLog();
}

// Stand-in for the host framework: a network of NiagaraStations found by name.
package com.tridium.fox.sys;

public interface NiagaraNetwork
{
  NiagaraStation getStation(String name);
}

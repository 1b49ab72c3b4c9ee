package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.spy.SpyDir;

/**
 * The spy:/niagaraNetwork directory: the network's stations, its workbench connections and its
 * shared thread pool worker.
 */
public class SpyIndex
  extends SpyDir
{
  public SpyIndex(BNiagaraNetwork network)
  {
    add("stations", new SpyStations(network));
    add("workbenchs", new SpyWorkbenchs(network));
    // SpyCyclicThreadPoolWorker builds its links under this name.
    add("threadPoolWorker", new SpyCyclicThreadPoolWorker(network));
  }
}

/*
 * Runs one multicast discovery of Niagara stations through the network's Fox server and stores
 * each station found as a read-only child slot of this job. The job must be built with the network
 * constructor: the no-argument constructor leaves network null, so run fails at once. Learn.learn
 * collects replies for up to discoveryTimeout and reports percentages through completed, which
 * feeds the job's progress. Results of an earlier run are removed first, so the child slots only
 * ever hold the latest discovery.
 */
package com.tridium.nd;

import com.tridium.fox.session.FoxServer;
import com.tridium.fox.session.MulticastServer;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.fox.sys.Learn;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationDiscoveryJob
 *
 */
public class BStationDiscoveryJob 
  extends BSimpleJob
  implements MulticastServer.RollcallCallback
{
    
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
  public BStationDiscoveryJob(BNiagaraNetwork network) { this.network = network; }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Job
  //////////////////////////////////////////////////////////////////////////

  public void run(Context cx)
    throws Exception
  {
    if (network == null) 
      throw new IllegalStateException("Must submit thru NetworkNetwork.submitStationDiscoveryJob()");
                
    log().start("Station discovery");

    // remove previous results
    removeAll();
    
    // find my own name
    String myName = Sys.getStation().getStationName();

    // get my FoxServer
    FoxServer foxServer = network.getFoxService().getFoxServer();

    // kick off discovery via the multicast server
    BLearnStation[] discovered = Learn.learn(foxServer.getMulticastServer(), 
      discoveryTimeout, this);

    // build a local list of discovered stations
    for(int i=0; i<discovered.length; ++i)
    {
      // The local station is matched by name, ignoring case, and is logged but not added.
      BLearnStation s = discovered[i];

      // check if myself
      if (s.getStationName().equalsIgnoreCase(myName))
        log().success("Myself: " + s);

      // normal station discovery
      else 
      {
        log().success("Found: " + s); 
        // Slot names use the index in the discovered array, so skipping the local station leaves a
        // gap: if index 1 is this station, the slots are s0 and s2. The final count logged below
        // still includes the local station.
        add("s" + i, s, Flags.READONLY);
      }
    }

    // done
    log().success("Discovered " + discovered.length + " stations");
  }

  /**
   * Pipe discovery completion calls to log progress.
   */
  public void completed(int percent) { progress(percent); }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BStationDiscoveryJob() {}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static
  {    
    TYPE = Sys.loadType(BStationDiscoveryJob.class);   
    icon = BIcon.std("find.png");
  }
  
  /**
   * Not final: it is assigned once, in the static block above.
   */
  public static BIcon icon;

  /**
   * Timeout handed to Learn.learn for the whole discovery.
   */
  final static long discoveryTimeout = 5000L;
  /**
   * Set only by the network constructor; run refuses to start while it is null.
   */
  BNiagaraNetwork network;

}

package com.tridium.nd;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraStationFolder
 *
 */
public class BNiagaraStationFolder extends BDeviceFolder 
{   

  //////////////////////////////////////////////////////////////////////////
  // Class
  //////////////////////////////////////////////////////////////////////////
  
  public static final Type TYPE;

  static
  {
    TYPE = Sys.loadType(BNiagaraStationFolder.class);
  }
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Rebuild the station map on rename.
   */
  public void renamed(Property prop, String old, Context cx)
  {
    // The superclass handles the rename first, then the map is rebuilt from the new names.
    super.renamed(prop, old, cx);
    rebuildStationMap();
  }

  /**
   * Rebuild the station map when a station or folder is added.
   */
  public void childParented(Property prop, BValue v, Context cx)
  {
    super.childParented(prop, v, cx);
    // Only stations and station folders affect the map. Other children are ignored.
    if (v instanceof BNiagaraStation || 
        v instanceof BNiagaraStationFolder) rebuildStationMap();
  }
  
  /**
   * Rebuild the station map when a station or folder is removed.
   */
  public void childUnparented(Property prop, BValue v, Context cx)
  {
    super.childUnparented(prop, v, cx);
    if (v instanceof BNiagaraStation || 
        v instanceof BNiagaraStationFolder) rebuildStationMap();
  }

  /**
   * Rebuild the parent network's station map.
   */  
  void rebuildStationMap()
  {           
    // Any failure, including a folder not under a BNiagaraNetwork, is swallowed, so adding,
    // removing or renaming a child is never blocked.
    try 
    { 
      BNiagaraNetwork network = (BNiagaraNetwork)getNetwork();
      network.rebuildStationMap(); 
    } 
    catch(Exception e) {}
  }
  
  public AgentList getAgents(Context cx)
  {
    // Agents are filtered by the network's rules, the same as for the network itself.
    return BNiagaraNetwork.filterProvAgentList(this, super.getAgents(cx));
  }

}

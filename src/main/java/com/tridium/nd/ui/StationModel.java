package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.nd.BNiagaraStation;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.BMixinMgrAgent;

/**
 * StationModel is the DeviceModel for BNiagaraStation.
 *
 */
public class StationModel
  extends DeviceModel
{

////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////

  public StationModel(BDeviceManager tableView)
  {
    super(tableView);
  }

////////////////////////////////////////////////////////
// DeviceModel
////////////////////////////////////////////////////////

  /**
   * Return true if we need to subscribe to a child.
   */
  protected boolean hasChildNeedingSubscribe(BComponent c)
  {
    // Only BNiagaraStation components report children needing a subscribe.
    return c instanceof BNiagaraStation;
  }

  /**
   * Return true if we should subscribe to a child.
   */
  protected boolean subscribeToChild(BComponent parent, BComponent child)
  {
    // Fox connection children are always subscribed, whatever they contain.
    if (child instanceof BFoxConnection) return true;
    
    // subscribe to mixins that have a concrete mixin manager agent
    if (child instanceof BIMixIn && Sys.getRegistry().isAgent(child.getType().getTypeInfo(), parent.getType().getTypeInfo()))
    {
      AgentList list = child.getAgents();
      list = list.filter(AgentFilter.is(BMixinMgrAgent.TYPE));
      list = list.filter(new AgentFilter()
      {
        public boolean include(AgentInfo agentInfo)
        {
          return !agentInfo.getAgentType().isInterface()
            && !agentInfo.getAgentType().isAbstract();
        }
      });
      return list.size() > 0;
    }
    
    // Any other child, including mixins without a concrete manager agent, is not subscribed.
    return false;
  }

  /**
   * Make the table.
   */
  protected BMgrTable makeTable()
  {
    return new BStationMgrTable(this);
  }
}

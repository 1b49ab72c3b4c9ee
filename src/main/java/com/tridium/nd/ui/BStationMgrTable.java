/*
 * Manager table for stations that, after each reload, also registers component events for
 * descendant components that the StationModel asks to subscribe to. A map remembers the children
 * already registered, so later reloads skip them.
 */
package com.tridium.nd.ui;

import java.util.HashMap;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BMgrTable;

public class BStationMgrTable extends BMgrTable
{
  public static final Type TYPE = Sys.loadType(BStationMgrTable.class);

  @Override
public Type getType() { return TYPE; }
  
/* ---------------------------------------------------------------
   Constructor(s)
   --------------------------------------------------------------- */

  public BStationMgrTable()
  {
  }

  public BStationMgrTable(StationModel model)
  {
    super(model);
    this.model = model;
  }

  @Override
public void reload()
  {
    super.reload();

  // register for events on the station and its descendants
    BComponent[] rows = getComponentModel().getRows();
    // With no rows there is nothing to walk, and nothing is registered.
    if (rows == null || rows.length < 1) return;
    Array list = new Array(BComponent.class);
    for (int i=0; i<rows.length; ++i)
      addChildren(rows[i], list);

    if (list.size() == 0)
      return;

    BComponent[] toSub = (BComponent[]) list.trim();
    getManager().registerForComponentEvents(toSub, 0);
  }

  void addChildren(BComponent parent, Array list)
  {
    // The model prunes whole subtrees that need no subscription.
    if (!model.hasChildNeedingSubscribe(parent))
      return;
    for (SlotCursor c = parent.getProperties(); c.nextComponent();)
    {
      BComponent child = (BComponent)c.get();
      // A child is registered only if the model asks for it and it is not already in the map.
      if (model.subscribeToChild(parent, child))
        if (subscription.get(child)==null)
        {
          list.add(child);
          subscription.put(child, child);
        }
      // Recursion continues into every child, even one that was not subscribed, because its own
      // children may need subscribing.
      addChildren(child, list);
    }
  }

  HashMap subscription = new HashMap();
  StationModel model;
}

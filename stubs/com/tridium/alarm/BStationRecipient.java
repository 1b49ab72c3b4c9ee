// Stand-in for the host framework: a recipient that hands the alarms routed to it (by links from an
// alarm class topic to its routeAlarm action) to the alarm device ext of the named remote station.
package com.tridium.alarm;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.BDevice;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationRecipient
  extends BComponent
{
  public static final Property remoteStation = newProperty(0, "", null);
  public static final Property routeAcks = newProperty(0, true, null);
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);

  public String getRemoteStation() { return getString(remoteStation); }
  public boolean getRouteAcks() { return getBoolean(routeAcks); }

  /** Names of the alarm classes whose "alarm" topic is linked to this recipient. */
  public Object[] getSubscribedAlarmClasses() { return linked("alarm"); }
  /** Names of the alarm classes whose "escalatedAlarm<level>" topic is linked to this recipient. */
  public Object[] getSubscribedEscalatedAlarmClasses(int level) { return linked("escalatedAlarm" + level); }

  private Object[] linked(String topic)
  {
    Array r = new Array(String.class);
    for (Object o : getChildren(BLink.class))
    {
      BLink l = (BLink)o;
      if (l.getSourceComponent() instanceof BAlarmClass && l.getSourceSlotName().equals(topic)) r.add(l.getSourceComponent().getName());
    }
    return r.trim();
  }

  /** Acked alarms only when routeAcks is set. */
  public boolean accept(BAlarmRecord r) { return getRouteAcks() || r.getAckState() != BAckState.acked; }

  /** To the first alarm device ext in the station whose device is named remoteStation. */
  public void doRouteAlarm(BAlarmRecord r)
  {
    if (!accept(r)) return;
    for (BAlarmDeviceExt e : BDevice.descendants(Sys.getStation(), BAlarmDeviceExt.class, BComponent.class))
      if (e.getDevice() != null && e.getDevice().getName().equals(getRemoteStation())) { e.routeAlarm(r); return; }
  }

  public static final Type TYPE = Sys.loadType(BStationRecipient.class);
  public Type getType() { return TYPE; }
}

// Stand-in for the host framework: a station found by a roll call.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.message.FoxMessage;

public class BLearnStation
  extends BComponent
{
  public static final Property stationName = newProperty(1, "", null);
  public static final Property hostName = newProperty(1, "", null);
  public static final Property hostAddress = newProperty(1, "", null);
  public static final Property scheme = newProperty(1, "fox", null);
  public static final Property foxPort = newProperty(1, 1911, null);
  /** The host name or the host address, as invariant(useHostName) chose. */
  public static final Property host = newProperty(1, "", null);

  public BLearnStation() {}

  BLearnStation(FoxMessage m)
  {
    setString(stationName, m.getString("station.name"));
    setString(hostName, m.getString("hostName"));
    setString(hostAddress, m.getString("hostAddress"));
    setString(scheme, m.getString("scheme"));
    setInt(foxPort, m.getInt("foxPort"));
  }

  public String getStationName() { return getString(stationName); }
  public String getHostName() { return getString(hostName); }
  public String getHostAddress() { return getString(hostAddress); }
  public String getScheme() { return getString(scheme); }
  public int getFoxPort() { return getInt(foxPort); }
  public void invariant(boolean useHostName) { setString(host, useHostName ? getHostName() : getHostAddress()); }

  public String toString() { return getStationName() + " (" + getScheme() + "://" + getHostName() + ":" + getFoxPort() + ")"; }

  public static final Type TYPE = Sys.loadType(BLearnStation.class);
  public Type getType() { return TYPE; }
}

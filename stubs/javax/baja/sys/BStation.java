// Stand-in for the host framework: the root component of the station, named at start.
package javax.baja.sys;

public class BStation
  extends BComponent
{
  public static final Property stationName = newProperty(1, "", null);

  public BStation() {}
  public BStation(String name) { setString(stationName, name); }

  public String getStationName() { return getString(stationName); }

  public static final Type TYPE = Sys.loadType(BStation.class);
  public Type getType() { return TYPE; }
}

/*
 * Extends the Fox service so that an incoming connection whose hello names a station gets that
 * station's server connection from the parent network. For an unknown name it creates a disabled
 * station and fills its address, port and foxs flag from the hello. A hello without a station name
 * gets the superclass handling.
 */
package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraFoxService
 */
public class BNiagaraFoxService
  extends BFoxService
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.nd.BNiagaraFoxService(1666623244)1.0$ @*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFoxService.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BFoxService
////////////////////////////////////////////////////////////////

  public BFoxServerConnection makeServerConnection(
    FoxSession session, FoxMessage hello) throws Exception
  {
    Log log = BNiagaraNetwork.log;

    try
    {
      String stationName = hello.getString("station.name", null);
      if (stationName == null)
        return super.makeServerConnection(session, hello);


      BNiagaraNetwork network = (BNiagaraNetwork)getParent();
      BNiagaraStation station = (BNiagaraStation)network.getStation(stationName);
      if (station == null)
      {
        log.message("Creating station for connection \"" + stationName + '"');
        station = new BNiagaraStation();
        // New stations start disabled, and the hello values are applied only after the station is
        // added to the network.
        station.setEnabled(false);
        network.add(stationName, station);
        // initStationFromHello logs errors instead of throwing, so a bad hello still returns the
        // new station's connection.
        initStationFromHello(station, hello);
      }

      return station.getServerConnection();
    }
    catch (Exception e)
    {
      // Logged and then rethrown so the caller still sees the failure.
      log.error("makeServerConnection", e);
      throw e;
    }
  }

  private final void initStationFromHello(
    BNiagaraStation station, FoxMessage hello)
  {
    try
    {
        String host = hello.getString("hostName");
        // Port 1911 and plain fox are used when the hello lacks these keys.
        int port = hello.getInt("foxServerPort", 1911);
        boolean useFoxs = hello.getBoolean("foxServerUseFoxs", false);
        station.setAddress(BOrd.make("ip:" + host));
        station.getClientConnection().setPort(port);
        station.getClientConnection().setUseFoxs(useFoxs);
    }
    catch (Throwable t)
    {
      log.error("initStationFromHello", t);
    }
  }

}

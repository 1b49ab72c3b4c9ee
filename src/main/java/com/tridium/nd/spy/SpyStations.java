/*
 * Renders a spy page that lists each device of a Niagara network as a table row, and resolves
 * child spy pages by station name. write prints one header row of eight column titles. It then
 * writes one row per device, with cells that link to relative paths under the station name. The
 * three static formatters supply the text for the point, virtual and subscription cells. find
 * looks a name up on the same network and wraps the result in a SpyStation.
 */
package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.ServerWorker;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.driver.BDevice;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyStations extends SpyDir {

  /**
   * The network is kept for the life of the page, and both find and write query it again on each
   * call.
   */
  public SpyStations(BNiagaraNetwork network) { this.network = network; }

  public Spy find(String name)
  {
    // The cast assumes the network hands back a BNiagaraStation for the name, and a null lookup
    // result is passed straight into SpyStation.
    BNiagaraStation station = (BNiagaraStation)network.getStation(name);
    return new SpyStation(station);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);

    BDevice[] devices = network.getDevices();

    out.w("<tr>");
    out.thTitle("Station");
    out.thTitle("Status");
    out.thTitle("Client");
    out.thTitle("Server");
    out.thTitle("Points Client");
    out.thTitle("Niagara Virtuals Client");
    out.thTitle("Points/Virtuals Server");
    out.thTitle("Health");
    out.w("</tr>");

    // Each device is cast to BNiagaraStation, so this loop expects the network's devices to be
    // stations only.
    for (int i=0; i<devices.length; ++i)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];
      String base = station.getName();

      out.w("<tr>");
      // Links are relative to this page, so a station named Alpha gets hrefs such as Alpha,
      // Alpha/client and Alpha/pointsServer.
      out.td("<a href='" + base + "'>" + station.getName() + "</a>");
      out.td(station.getStatus());
      out.td("<a href='" + base + "/client'>" + station.getClientConnection().getState() + "</a>");
      out.td("<a href='" + base + "/server'>" + station.getServerConnection().getState() + "</a>");
      out.td("<a href='" + base + "/pointsClient'>" + toPointsClient(station.getPoints()) + "</a>");
      out.td("<a href='" + base + "/niagaraVirtuals'>" + toNiagaraVirtuals(station.getVirtual()) + "</a>");
      // The same point device extension feeds both the client proxy point count and this server
      // subscription count.
      out.td("<a href='" + base + "/pointsServer'>" + toPointsServer(station.getPoints()) + "</a>");
      out.td(station.getHealth());
      out.w("</tr>");
    }

    out.endTable();
  }

  public static String toPointsClient(BNiagaraPointDeviceExt devicelet)
  {
    return "ProxyPoints: " + devicelet.getPoints().length;
  }

  public static String toNiagaraVirtuals(BNiagaraVirtualGateway gateway)
  {
    return "Niagara Virtual Components: " + gateway.getNiagaraVirtualComponents().length;
  }

  public static String toPointsServer(BNiagaraPointDeviceExt devicelet)
  {
    ServerWorker worker = devicelet.serverWorker;
    String count;
    // With no server worker the cell reads "Subscriptions: inactive", and otherwise it shows the
    // count, for example "Subscriptions: 3".
    if (worker != null)
      count = "" + worker.getSubscriptionCount();
    else
      count = "inactive";
    return "Subscriptions: " + count;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final BNiagaraNetwork network;

}

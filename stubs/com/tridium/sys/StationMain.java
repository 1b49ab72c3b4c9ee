// Stand-in for the host framework: the host's start of one station process: names the station,
// builds its services and Drivers/NiagaraNetwork, sets the Fox port, starts it and keeps running.
package com.tridium.sys;

import java.io.File;

import javax.baja.alarm.BAlarmService;
import javax.baja.history.BHistoryService;
import javax.baja.job.BJobService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;

import com.tridium.nd.BNiagaraNetwork;

public final class StationMain
{
  /** Args: station name, Fox port. The file space is station.home, else ./stations/name. */
  public static void main(String[] args) throws Exception
  {
    BNiagaraNetwork network = start(args[0], Integer.parseInt(args[1]));
    for (BComponent s : Sys.getServices()) System.out.println("Started " + s.getType() + " " + s.toPathString());
    System.out.println("NiagaraNetwork " + network.getStatus() + " " + network.getFaultCause());
    Thread.currentThread().join();
  }

  public static BNiagaraNetwork start(String name, int foxPort)
  {
    if (System.getProperty("station.home") == null)
      System.setProperty("station.home", new File("stations", name).getAbsolutePath());
    new File(System.getProperty("station.home")).mkdirs();
    BStation station = new BStation(name);
    BComponent services = new BComponent();
    services.add("UserService", new BUserService());
    services.add("AlarmService", new BAlarmService());
    services.add("HistoryService", new BHistoryService());
    services.add("JobService", new BJobService());
    station.add("Services", services);
    BComponent drivers = new BComponent();
    BNiagaraNetwork network = new BNiagaraNetwork();
    network.getFoxService().setPort(foxPort);
    drivers.add("NiagaraNetwork", network);
    station.add("Drivers", drivers);
    Sys.startStation(station);
    return network;
  }
}

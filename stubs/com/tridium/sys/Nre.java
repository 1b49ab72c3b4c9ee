// Stand-in for the host framework: the runtime's view of this host and its services.
package com.tridium.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

public final class Nre
{
  private Nre() {}

  /** The model of this host: the operating system it runs on. */
  public static String getHostModel() { return System.getProperty("os.name"); }

  public static final ServiceManager serviceManager = new ServiceManager();

  public static final class ServiceManager
  {
    /** The station's running services. */
    public BComponent[] getAllServices() { return Sys.getServices(); }
  }
}

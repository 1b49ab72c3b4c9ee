// Stand-in for the host framework: the licence gate of Fox tunnelling, asked of the licence manager
// (which refuses every feature here).
package com.tridium.fox.sys;

import javax.baja.sys.Sys;

public final class Acceptor
{
  private Acceptor() {}

  /** The vendor is the second part of this package's name. */
  public static boolean foxTunnelingLicensed()
  {
    return Sys.getLicenseManager().getFeature(Acceptor.class.getName().split("\\.")[1], "foxTunneling") != null;
  }
}

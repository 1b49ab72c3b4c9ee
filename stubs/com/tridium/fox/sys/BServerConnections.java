// Stand-in for the host framework: the Fox service's folder of server connections that belong to
// no station (e.g. the desktop tool's).
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerConnections
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BServerConnections.class);
  public Type getType() { return TYPE; }
}

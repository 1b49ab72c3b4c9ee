// Stand-in for the host framework: the "sys" channel every connection has; it serves no command here.
package com.tridium.fox.sys;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSysChannel
  extends BFoxChannel
{
  public BSysChannel() { super("sys"); }

  public static final Type TYPE = Sys.loadType(BSysChannel.class);
  public Type getType() { return TYPE; }
}

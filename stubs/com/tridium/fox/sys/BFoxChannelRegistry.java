// Stand-in for the host framework: channels by name. The prototype registry holds one of each
// kind; every connection holds its own copies of them.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.sys.broker.BBrokerChannel;
import com.tridium.fox.sys.file.BFileChannel;

public class BFoxChannelRegistry
  extends BComponent
{
  public static BFoxChannelRegistry getPrototype() { return prototype; }

  /** The channel of that name if it is of that type, else null. */
  public BFoxChannel get(String name, Type type)
  {
    BValue v = get(name);
    return v != null && v.getType().is(type) ? (BFoxChannel)v : null;
  }

  /** Adds a copy of each prototype channel not held yet. */
  synchronized void copyPrototypes()
  {
    for (SlotCursor c = prototype.getProperties(); c.next(); )
      if (getSlot(c.property().getName()) == null) add(c.property().getName(), c.getValue().newCopy(), 2);
  }

  private static final BFoxChannelRegistry prototype = new BFoxChannelRegistry();
  static
  {
    prototype.add("sys", new BSysChannel());
    prototype.add("station", new BBrokerChannel());
    prototype.add("file", new BFileChannel());
  }

  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);
  public Type getType() { return TYPE; }
}

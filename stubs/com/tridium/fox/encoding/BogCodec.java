// Stand-in for the host framework: puts a value in a Fox message as its value document (a null
// value puts nothing).
package com.tridium.fox.encoding;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

import com.tridium.fox.message.FoxMessage;

public final class BogCodec
{
  private BogCodec() {}

  public static void add(FoxMessage msg, String name, BValue value, Context cx) throws Exception
  {
    if (value != null) msg.add(name, ValueDocEncoder.marshal(value));
  }
}

// Stand-in for the host framework: reads back a value BogCodec put in a Fox message (null when absent).
package com.tridium.fox.encoding;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

import com.tridium.fox.message.FoxMessage;

public final class DecoderFactory
{
  private DecoderFactory() {}

  public static BValue decode(FoxMessage msg, String name, Context cx) throws Exception
  {
    String doc = msg.getString(name, null);
    return doc == null ? null : ValueDocDecoder.unmarshal(doc);
  }
}

// Stand-in for the host framework: an alarm record as a Fox message (its value document).
package com.tridium.alarm.fox;

import com.tridium.fox.message.FoxMessage;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;

public final class FoxAlarmCodec
{
  public static FoxMessage encodeAlarm(BAlarmRecord r) throws Exception
  {
    FoxMessage m = new FoxMessage("alarm");
    m.add("xml", ValueDocEncoder.marshal(r));
    return m;
  }

  public static BAlarmRecord decodeAlarm(FoxMessage m) throws Exception { return (BAlarmRecord)ValueDocDecoder.unmarshal(m.getString("xml")); }
}

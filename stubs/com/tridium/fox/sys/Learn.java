// Stand-in for the host framework: a station roll call. Sends one call to the multicast group on
// the loopback interface and gathers the answers until the timeout.
package com.tridium.fox.sys;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.MulticastServer;

public final class Learn
{
  private Learn() {}

  /** The stations that answered (each once), in order of answer. */
  public static BLearnStation[] learn(MulticastServer server, long timeout, MulticastServer.RollcallCallback cb) throws Exception
  {
    Map<String, BLearnStation> found = new LinkedHashMap<>();
    int reported = 0;
    try (MulticastSocket s = new MulticastSocket(0))
    {
      s.setNetworkInterface(MulticastServer.getInterface());
      byte[] call = MulticastServer.ROLLCALL.getBytes(StandardCharsets.UTF_8);
      s.send(new DatagramPacket(call, call.length, MulticastServer.getGroup()));
      long start = System.currentTimeMillis(), end = start + timeout;
      byte[] buf = new byte[4096];
      for (long now = start; now < end; now = System.currentTimeMillis())
      {
        s.setSoTimeout((int)Math.max(1, Math.min(end - now, timeout / 10 + 1)));
        try
        {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          s.receive(p);
          FoxMessage m = new FoxMessage().decode(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength())));
          BLearnStation st = new BLearnStation(m);
          found.putIfAbsent(st.getStationName() + "@" + st.getFoxPort(), st);
        }
        catch (SocketTimeoutException e) { }
        int pct = (int)Math.min(100, (System.currentTimeMillis() - start) * 100 / Math.max(1, timeout));
        if (cb != null && pct / 10 > reported / 10) cb.completed(reported = pct);
      }
    }
    if (cb != null && reported < 100) cb.completed(100);
    return found.values().toArray(new BLearnStation[0]);
  }
}

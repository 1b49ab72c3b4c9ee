// Stand-in for the host framework: answers station roll calls sent to a UDP multicast group joined
// on the loopback interface (group and port are the settings fox.multicast.group/.port).
package com.tridium.fox.session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.function.Supplier;

import com.tridium.fox.message.FoxMessage;

/**
 * The group is joined only on the loopback interface, and only a datagram whose whole text is the
 * roll call string gets an answer. So in this stub, roll calls reach only senders on the same
 * machine, unlike the host framework, whose station discovery reaches other machines on the local
 * network.
 */
public class MulticastServer
{
  /** Told how far a roll call has got. */
  public interface RollcallCallback
  {
    void completed(int percent);
  }

  MulticastServer(Supplier<FoxMessage> answer) { this.answer = answer; }

  public static InetSocketAddress getGroup()
  {
    return new InetSocketAddress(System.getProperty("fox.multicast.group", "239.255.19.11"), Integer.getInteger("fox.multicast.port", 1911));
  }

  public static NetworkInterface getInterface() throws IOException
  {
    return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
  }

  public static final String ROLLCALL = "fox.rollcall";

  synchronized void start()
  {
    if (socket != null) return;
    try
    {
      MulticastSocket s = new MulticastSocket(getGroup().getPort());
      s.joinGroup(getGroup(), getInterface());
      socket = s;
      Thread t = new Thread(() -> serve(s), "Fox:Multicast");
      t.setDaemon(true);
      t.start();
    }
    catch (IOException e) { FoxSession.log.error("Multicast server", e); }
  }

  synchronized void stop()
  {
    if (socket != null) socket.close();
    socket = null;
  }

  private void serve(MulticastSocket s)
  {
    byte[] buf = new byte[512];
    while (!s.isClosed())
    {
      try
      {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        s.receive(p);
        if (!ROLLCALL.equals(new String(p.getData(), 0, p.getLength(), "UTF-8"))) continue;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        answer.get().encode(new DataOutputStream(b));
        s.send(new DatagramPacket(b.toByteArray(), b.size(), p.getSocketAddress()));
      }
      catch (IOException e) { if (!s.isClosed()) FoxSession.log.error("Multicast answer", e); }
    }
  }

  private final Supplier<FoxMessage> answer;
  private MulticastSocket socket;
}

// Stand-in for the host framework: accepts Fox sessions on loopback TCP ports and hands each one,
// with the client's hello read, to the acceptor; answers roll calls through its multicast server.
package com.tridium.fox.session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.tridium.fox.message.FoxMessage;

public class FoxServer
{
  public FoxServer(Consumer<FoxSession> acceptor, Supplier<FoxMessage> rollcallAnswer)
  {
    this.acceptor = acceptor;
    multicast = new MulticastServer(rollcallAnswer);
  }

  public MulticastServer getMulticastServer() { return multicast; }

  /** Listens on one more port (fox, and foxs carried the same plain way). */
  public synchronized void listen(int port) throws IOException
  {
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    sockets.add(ss);
    Thread t = new Thread(() -> {
      while (!ss.isClosed())
      {
        try
        {
          Socket s = ss.accept();
          FoxSession.pool.execute(() -> {
            try { FoxSession fs = FoxSession.accept(s); sessions.removeIf(x -> !x.isOpen()); sessions.add(fs); acceptor.accept(fs); }
            catch (Exception e) { FoxSession.log.error("Fox accept", e); try { s.close(); } catch (IOException x) { } }
          });
        }
        catch (IOException e) { if (!ss.isClosed()) FoxSession.log.error("Fox server " + port, e); }
      }
    }, "Fox:Server:" + port);
    t.setDaemon(true);
    t.start();
    multicast.start();
  }

  /** Stops listening and ends every session it accepted. */
  public synchronized void stop()
  {
    multicast.stop();
    for (ServerSocket ss : sockets) try { ss.close(); } catch (IOException e) { }
    sockets.clear();
    for (FoxSession s : sessions) s.close("Fox server stopped");
    sessions.clear();
  }

  private final Consumer<FoxSession> acceptor;
  private final MulticastServer multicast;
  private final List<ServerSocket> sockets = new CopyOnWriteArrayList<>();
  private final List<FoxSession> sessions = new CopyOnWriteArrayList<>();
}

// Stand-in for the host framework: one Fox session over a plain TCP socket. After the hello
// exchange both sides send requests (answered or not), circuits and a bye, as frames:
// kind, id, two strings, an optional message. A circuit is keyed +n by its opener, -n by the peer.
package com.tridium.fox.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.log.Log;
import javax.baja.spy.SpyWriter;

import com.tridium.fox.message.FoxMessage;

/**
 * In this stub, a session is a private binary framing over an unencrypted socket: a kind byte, an
 * int id, two strings, a flag and an optional encoded message. Beyond the hello exchange there is
 * no login or authentication step, and a request times out after a fixed period read from a system
 * property. The Fox protocol of the host framework, unlike this stub, exchanges text messages,
 * authenticates the user after the hello, and can run over TLS for foxs.
 */
public class FoxSession
{
  /** What receives the other side's requests and circuits, and hears of the end. */
  public interface Handler
  {
    FoxResponse process(FoxRequest req) throws Throwable;
    void circuitOpened(FoxCircuit circuit) throws Throwable;
    void sessionClosed(FoxSession session, String cause);
  }

  private FoxSession(Socket socket) throws IOException
  {
    this.socket = socket;
    socket.setTcpNoDelay(true);
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  /** Client side: connects, sends the hello and reads the answer; a refusal throws its cause. */
  public static FoxSession connect(String host, int port, FoxMessage hello) throws IOException
  {
    Socket s = new Socket();
    try
    {
      s.connect(new InetSocketAddress(host, port), TIMEOUT);
      s.setSoTimeout(TIMEOUT);
      FoxSession fs = new FoxSession(s);
      fs.localHello = hello;
      hello.encode(fs.out);
      fs.out.flush();
      fs.remoteHello = new FoxMessage().decode(fs.in);
      String refused = fs.remoteHello.getString("fox.refused", null);
      if (refused != null) throw new IOException(refused);
      s.setSoTimeout(0);
      return fs;
    }
    catch (IOException e) { s.close(); throw e; }
  }

  /** Server side: reads the client's hello; then answer() or refuse(). */
  public static FoxSession accept(Socket s) throws IOException
  {
    s.setSoTimeout(TIMEOUT);
    FoxSession fs = new FoxSession(s);
    fs.remoteHello = new FoxMessage().decode(fs.in);
    s.setSoTimeout(0);
    return fs;
  }

  public void answer(FoxMessage hello) throws IOException
  {
    localHello = hello;
    synchronized (out) { hello.encode(out); out.flush(); }
  }

  public void refuse(String cause)
  {
    FoxMessage m = new FoxMessage("hello");
    m.add("fox.refused", cause);
    try { answer(m); socket.close(); } catch (IOException e) { }
  }

  /** Starts reading frames; requests and circuits go to the handler. */
  public void start(Handler h)
  {
    handler = h;
    Thread t = new Thread(this::read, "Fox:Session" + id);
    t.setDaemon(true);
    t.start();
  }

  public int getId() { return id; }
  public FoxMessage getRemoteHello() { return remoteHello; }
  public String getRemoteAddress() { return socket.getInetAddress().getHostAddress(); }
  public boolean isOpen() { return !closed.get(); }

////////////////////////////////////////////////////////////////
// Sending
////////////////////////////////////////////////////////////////

  /** Waits for the answer; an exception thrown on the other side is thrown here. */
  public FoxResponse sendSync(FoxRequest req) throws Exception
  {
    int rid = ids.incrementAndGet();
    CompletableFuture<Object> f = new CompletableFuture<>();
    pending.put(rid, f);
    try
    {
      send('Q', rid, req.channel, req.command, req, true);
      return (FoxResponse)f.get(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }
    catch (ExecutionException e)
    {
      if (e.getCause() instanceof Exception) throw (Exception)e.getCause();
      throw new Exception(e.getCause());
    }
    catch (TimeoutException e) { throw new IOException("Fox request timed out: " + req.channel + ":" + req.command); }
    finally { pending.remove(rid); }
  }

  /** Sends without waiting; such requests are processed one at a time, in order. */
  public void sendAsync(FoxRequest req) throws Exception { send('Q', 0, req.channel, req.command, req, true); }

  public FoxCircuit openCircuit(String channel, String command) throws Exception
  {
    FoxCircuit c = new FoxCircuit(this, ids.incrementAndGet(), channel, command);
    circuits.put(c.id, c);
    send('O', c.id, channel, command, null, true);
    return c;
  }

  void send(int kind, int fid, String a, String b, FoxMessage m, boolean flush) throws IOException
  {
    if (closed.get()) throw new javax.baja.net.NotConnectedException();
    synchronized (out)
    {
      out.write(kind);
      out.writeInt(fid);
      FoxMessage.writeString(out, a);
      FoxMessage.writeString(out, b);
      out.writeBoolean(m != null);
      if (m != null) m.encode(out);
      if (flush) out.flush();
    }
  }

  void flush() throws IOException { synchronized (out) { out.flush(); } }

  /** Says goodbye and ends the session; the handler hears of it once. */
  public void close(String cause)
  {
    if (closed.get()) return;
    try { send('B', 0, cause, null, null, true); } catch (Exception e) { }
    shutdown(cause);
  }

////////////////////////////////////////////////////////////////
// Receiving
////////////////////////////////////////////////////////////////

  private void read()
  {
    String cause = "Closed by remote";
    try
    {
      while (!closed.get())
      {
        int kind = in.read();
        if (kind < 0) break;
        int fid = in.readInt();
        String a = FoxMessage.readString(in), b = FoxMessage.readString(in);
        FoxMessage m = null;
        if (in.readBoolean()) m = (kind == 'Q' ? new FoxRequest(a, b) : kind == 'R' ? new FoxResponse() : new FoxMessage()).decode(in);
        if (kind == 'Q')
        {
          FoxRequest r = (FoxRequest)m;
          (fid == 0 ? serial : pool).execute(() -> handle(fid, r));
        }
        else if (kind == 'R' || kind == 'E')
        {
          CompletableFuture<Object> f = pending.get(fid);
          if (f != null && kind == 'R') f.complete(m);
          else if (f != null) f.completeExceptionally(rebuild(a, b));
        }
        else if (kind == 'O')
        {
          FoxCircuit c = new FoxCircuit(this, -fid, a, b);
          circuits.put(c.id, c);
          pool.execute(() -> {
            try { handler.circuitOpened(c); }
            catch (Throwable t) { log.error("circuit " + a + ":" + b, t); }
            finally { c.close(); }
          });
        }
        else if (kind == 'M' || kind == 'X')
        {
          FoxCircuit c = kind == 'M' ? circuits.get(-fid) : circuits.remove(-fid);
          if (c != null) c.queue.add(kind == 'M' ? m : FoxCircuit.EOF);
        }
        else if (kind == 'B') { cause = a; break; }
      }
    }
    catch (Exception e) { if (!closed.get()) cause = e.toString(); }
    shutdown(cause);
  }

  private void handle(int fid, FoxRequest r)
  {
    try
    {
      FoxResponse resp = handler.process(r);
      if (fid != 0) send('R', fid, null, null, resp == null ? new FoxResponse() : resp, true);
    }
    catch (Throwable t)
    {
      if (fid == 0) { log.error(r.channel + ":" + r.command, t); return; }
      try { send('E', fid, t.getClass().getName(), t.getMessage(), null, true); } catch (Exception e) { }
    }
  }

  /** The same exception class where it has a (String) constructor. */
  private static Throwable rebuild(String cls, String msg)
  {
    try { return (Throwable)Class.forName(cls).getConstructor(String.class).newInstance(msg); }
    catch (Throwable e) { return new Exception(cls + ": " + msg); }
  }

  private void shutdown(String cause)
  {
    if (closed.getAndSet(true)) return;
    try { socket.close(); } catch (IOException e) { }
    serial.shutdown();
    for (CompletableFuture<Object> f : pending.values()) f.completeExceptionally(new IOException("Session closed: " + cause));
    for (FoxCircuit c : circuits.values()) c.queue.add(FoxCircuit.EOF);
    circuits.clear();
    this.cause = cause;
    if (handler != null) handler.sessionClosed(this, cause);
  }

  public void dumpProps(SpyWriter out)
  {
    out.prop("id", id);
    out.prop("remoteAddress", getRemoteAddress());
    out.prop("open", isOpen() + (cause == null ? "" : " (" + cause + ")"));
    out.prop("localHello", localHello);
    out.prop("remoteHello", remoteHello);
    out.prop("pendingRequests", pending.size());
    out.prop("openCircuits", circuits.size());
  }

  static final int TIMEOUT = Integer.getInteger("fox.connectTimeout", 10000);
  static final long REQUEST_TIMEOUT = Long.getLong("fox.requestTimeout", 120000L);
  static final Log log = Log.getLog("fox");
  private static final AtomicInteger ids = new AtomicInteger();
  static final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Fox:Worker"); t.setDaemon(true); return t; });

  private final int id = ids.incrementAndGet();
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final Map<Integer, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
  final Map<Integer, FoxCircuit> circuits = new ConcurrentHashMap<>();
  private final ExecutorService serial = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Fox:Async"); t.setDaemon(true); return t; });
  private volatile Handler handler;
  private volatile FoxMessage localHello, remoteHello;
  private volatile String cause;
}

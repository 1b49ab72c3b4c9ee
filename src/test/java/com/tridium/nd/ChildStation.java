package com.tridium.nd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;

import com.tridium.sys.StationMain;

/**
 * A second station, run in a child JVM on the test class path. Its network is brought behind the
 * licence check (configOk), as tests do. run(name) calls the public static method of that name of
 * the script class inside the child, e.g. to set up or change the child's components. Station A
 * runs in the test JVM (startStationA).
 */
public final class ChildStation
  implements AutoCloseable
{
  public static ChildStation start(String name, Class<?> script)
    throws Exception
  {
    return start(name, script, freePort());
  }

  /** On that Fox port (e.g. a station started again); the roll call port is this JVM's. */
  public static ChildStation start(String name, Class<?> script, int port)
    throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"),
      "-Dstation.home=" + Files.createTempDirectory(name),
      "-Dfox.multicast.port=" + Integer.getInteger("fox.multicast.port", 1911),
      ChildStation.class.getName(), name, String.valueOf(port), script.getName());
    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
    ChildStation c = new ChildStation(pb.start(), name, port);
    c.reply();
    return c;
  }

  public static int freePort()
    throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** Station A in this JVM with its own station.home, its network behind the licence check. */
  public static BNiagaraNetwork startStationA()
    throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("A").toString());
    BNiagaraNetwork network = StationMain.start("A", freePort());
    network.configOk();
    return network;
  }

  /** Waits until the condition holds; fails after 20 s, naming the caller (a child reports no stack). */
  public static void await(BooleanSupplier condition)
    throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50))
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting at " + Thread.currentThread().getStackTrace()[2]);
  }

  /** A station for this child, not yet added: ip:localhost, its Fox port, the client username if not null. */
  public BNiagaraStation station(String username)
  {
    BNiagaraStation s = new BNiagaraStation();
    s.setAddress(BOrd.make("ip:localhost"));
    s.getClientConnection().setPort(port);
    if (username != null) s.getClientConnection().setUsername(username);
    return s;
  }

  /** Adds station(username) under the network by this child's name and answers it. */
  public BNiagaraStation addTo(BComponent network, String username)
  {
    BNiagaraStation s = station(username);
    network.add(name, s);
    return s;
  }

  private ChildStation(Process p, String name, int port)
  {
    this.process = p;
    this.name = name;
    this.port = port;
    this.in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    this.out = new PrintWriter(p.getOutputStream(), true);
  }

  /** Runs the script's static method in the child; its failure fails the caller. */
  public void run(String method)
    throws Exception
  {
    out.println(method);
    reply();
  }

  private void reply()
    throws Exception
  {
    for (String line; (line = in.readLine()) != null; )
    {
      if (line.equals("@@ok")) return;
      if (line.startsWith("@@error")) throw new AssertionError("child station: " + line.substring(7));
    }
    throw new AssertionError("child station exited");
  }

  public void close()
  {
    try { process.destroyForcibly().waitFor(); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  public final int port;
  private final String name;
  private final Process process;
  private final BufferedReader in;
  private final PrintWriter out;

  public static void main(String[] args)
    throws Exception
  {
    StationMain.start(args[0], Integer.parseInt(args[1])).configOk();
    Class<?> script = Class.forName(args[2]);
    System.out.println("@@ok");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; )
    {
      try
      {
        script.getMethod(line.trim()).invoke(null);
        System.out.println("@@ok");
      }
      catch (Throwable e)
      {
        Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
        System.out.println("@@error " + t);
      }
    }
    System.exit(0);
  }
}

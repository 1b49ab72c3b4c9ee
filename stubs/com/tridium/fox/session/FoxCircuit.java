// Stand-in for the host framework: an ordered two-way stream of messages between the channels of
// one name on the two sides of a session.
package com.tridium.fox.session;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tridium.fox.message.FoxMessage;

public class FoxCircuit
{
  FoxCircuit(FoxSession session, int id, String channel, String command)
  {
    this.session = session;
    this.id = id;
    this.channel = channel;
    this.command = command.intern();
  }

  /** The next message of the other side; throws once it has closed the circuit. */
  public FoxMessage readMessage() throws Exception
  {
    Object m = queue.poll(FoxSession.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    if (m == null) throw new IOException("Circuit read timed out: " + command);
    if (m == EOF) { queue.add(EOF); throw new IOException("Circuit closed: " + command); }
    return (FoxMessage)m;
  }

  public void writeMessage(FoxMessage m) throws Exception { session.send('M', id, null, null, m, false); }
  public void flush() throws Exception { session.flush(); }

  public void close()
  {
    if (session.circuits.remove(id) == null) return;
    try { session.send('X', id, null, null, null, true); } catch (Exception e) { }
  }

  static final Object EOF = new Object();
  final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
  private final FoxSession session;
  final int id;
  public final String channel;
  public final String command;
}

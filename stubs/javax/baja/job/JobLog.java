// Stand-in for the host framework: the lines a job writes about its work, in order.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public final class JobLog
{
  public void start(String msg) { add("start", msg); }
  public void message(String msg) { add("message", msg); }
  public void success(String msg) { add("success", msg); }
  public void failed(String msg, Throwable t) { add("failed", msg + (t == null ? "" : ": " + t)); }

  public synchronized String[] getItems() { return items.toArray(new String[0]); }
  private synchronized void add(String kind, String msg) { items.add(kind + ": " + msg); }

  private final List<String> items = new ArrayList<>();
}

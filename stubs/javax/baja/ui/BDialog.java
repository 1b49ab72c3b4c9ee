// Stand-in for the host framework: dialogs. Nobody is asked: each question takes the next answer
// queued by code (no answer is a cancel); messages are kept in shown.
package javax.baja.ui;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BDialog
  extends BWidget
{
  /** The answer that accepts what the dialog shows. */
  public static final Object OK = "OK";
  public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
  public static final List<String> shown = new CopyOnWriteArrayList<>();

  /** The next answer: null for cancel, the shown value for OK, else the answer given. */
  public static Object ask(Object shownValue)
  {
    Object a = answers.poll();
    return a == OK ? shownValue : a;
  }

  public static void error(BWidget owner, String msg) { shown.add(msg); }
  public static void error(BWidget owner, String title, String msg, Throwable cause) { shown.add(msg + ": " + cause); }

  public static final String TITLE_ERROR = "Error";
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BDialog.class);
  public javax.baja.sys.Type getType() { return TYPE; }
}

/*
 * Collects appended text, including a Throwable's full stack trace, in a buffer that can be read
 * back or cleared.
 */
package com.tridium.nd.ui.sysdef;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BTextOutputPane is a log pane that text is appended to, from any thread.
 */
public class BTextOutputPane
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextOutputPane.class);

  public BTextOutputPane append(String s)
  {
    text.append(s);
    return this;
  }

  /**
   * Appends the stack trace.
   */
  public BTextOutputPane append(Throwable t)
  {
    // The trace is printed into a StringWriter so it arrives as one string through the plain
    // append.
    StringWriter w = new StringWriter();
    t.printStackTrace(new PrintWriter(w));
    return append(w.toString());
  }

  public void clear() { text.setLength(0); }

  public String getText() { return text.toString(); }

  public void setUseAutoScroll(boolean autoScroll) { this.autoScroll = autoScroll; }

  /**
   * StringBuffer synchronizes each call, so appends from different threads do not interleave
   * inside one string.
   */
  private final StringBuffer text = new StringBuffer();
  private boolean autoScroll;
}

// Stand-in for the host framework: the named log of a Fox part.
package com.tridium.fox.sys.spy;

import javax.baja.log.Log;

public class FoxLog
{
  public static FoxLog make(String name) { return new FoxLog(Log.getLog(name)); }
  private FoxLog(Log log) { this.log = log; }

  public Log log() { return log; }
  public boolean isTraceOn() { return log.isTraceOn(); }
  public void trace(String msg) { log.trace(msg); }
  public void message(String msg) { log.message(msg); }
  public void error(String msg, Throwable t) { log.error(msg, t); }

  private final Log log;
}

// Stand-in for the host framework: an engage refused at once because the last connect attempt
// failed less than the caller's fail-fast period ago.
package com.tridium.fox.sys;

public class EngageTimeoutException
  extends Exception
{
  public EngageTimeoutException(String msg) { super(msg); }
}

package com.tridium.nd.sysdef;

/**
 * SysDefException is thrown when a system definition operation fails.
 */
public class SysDefException
  extends RuntimeException
{
  public SysDefException(String msg) { super(msg); }

  public SysDefException(String msg, Throwable cause) { super(msg, cause); }
}

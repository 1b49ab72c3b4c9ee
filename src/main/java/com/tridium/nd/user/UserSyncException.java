package com.tridium.nd.user;

/**
 * UserSyncException is thrown when users cannot be synchronized;
 * its message is sent back to the peer and shown as the fault cause.
 */
public class UserSyncException
  extends RuntimeException
{
  public UserSyncException(String msg) { super(msg); }
}

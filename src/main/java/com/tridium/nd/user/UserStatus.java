package com.tridium.nd.user;

import javax.baja.user.BUser;

/**
 * UserStatus is the name, prototype name and version of one user,
 * as exchanged between stations to find the users out of sync.
 */
public class UserStatus
{
  public UserStatus(BUser user)
  {
    this(user.getName(), user.getPrototypeName(), user.getVersion());
  }

  public UserStatus(String userName, String prototypeName, String version)
  {
    this.userName = userName;
    this.prototypeName = prototypeName;
    this.version = version;
  }

  public String getUserName() { return userName; }

  public String getPrototypeName() { return prototypeName; }

  public String getVersion() { return version; }

  private String userName;
  private String prototypeName;
  private String version;
}

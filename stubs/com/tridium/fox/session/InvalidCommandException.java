// Stand-in for the host framework: a Fox command or channel the receiver does not know.
package com.tridium.fox.session;

public class InvalidCommandException
  extends Exception
{
  public InvalidCommandException(String command) { super(command); }
}

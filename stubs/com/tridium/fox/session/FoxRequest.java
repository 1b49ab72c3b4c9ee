// Stand-in for the host framework: a Fox message sent to the channel of that name on the other
// side; its command is interned, so it may be compared with ==.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxRequest
  extends FoxMessage
{
  public FoxRequest(String channel, String command)
  {
    super(command);
    this.channel = channel.intern();
    this.command = command.intern();
  }

  public final String channel;
  public final String command;
}

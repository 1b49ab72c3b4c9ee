// Stand-in for the host framework: the answer to a FoxRequest (the session pairs them, so it need
// not be made from its request).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxResponse
  extends FoxMessage
{
  public FoxResponse() { super("response"); }
  public FoxResponse(FoxRequest req) { this(); }
}

// Stand-in for the host framework: the body of a "virtual:" ord, a slot path from the virtual root.
package javax.baja.virtual;

import javax.baja.naming.SlotPath;

public class VirtualPath
  extends SlotPath
{
  public VirtualPath(String body) { super(body); }
  public String toString() { return "virtual:" + getBody(); }
}

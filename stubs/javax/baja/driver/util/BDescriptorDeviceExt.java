// Stand-in for the host framework: a device ext that holds descriptors (in folders at any depth).
package javax.baja.driver.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDescriptorDeviceExt
  extends BDeviceExt
{
  public BDescriptor[] getDescriptors()
  {
    List<BDescriptor> r = new ArrayList<>();
    collect(this, r);
    return r.toArray(new BDescriptor[0]);
  }

  private static void collect(BComponent c, List<BDescriptor> r)
  {
    for (BComponent k : c.getChildComponents())
      if (k instanceof BDescriptor) r.add((BDescriptor)k); else collect(k, r);
  }

  public static final Type TYPE = Sys.loadType(BDescriptorDeviceExt.class);
}

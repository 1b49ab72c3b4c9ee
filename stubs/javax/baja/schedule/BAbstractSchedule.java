// Stand-in for the host framework: a schedule: its content is its frozen properties, and its
// version (lastModified) is the time of its last change of content while running.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractSchedule
  extends BComponent
{
  public static final Property lastModified = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getLastModified() { return (BAbsTime)get(lastModified); }

  /** A change of any other property but a child component is a change of content. */
  public void changed(Property p, Context cx)
  {
    if (p != lastModified && !(get(p) instanceof BComponent)) set(lastModified, BAbsTime.now());
  }

  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);
}

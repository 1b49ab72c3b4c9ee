// Stand-in for the host framework: what an ord resolved to, and the component around it.
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

public class OrdTarget
{
  public OrdTarget(BObject object) { this(object, null, null); }

  /** A value reached through slots of a component: the path is the properties from it. */
  public OrdTarget(BObject object, BComponent component, Slot[] path)
  {
    this.object = object;
    this.component = component;
    this.path = path;
  }

  public BObject get() { return object; }

  /** The component itself, or the one holding the value. */
  public BComponent getComponent()
  {
    if (object instanceof BComponent) return (BComponent)object;
    if (component != null) return component;
    if (object instanceof BComplex) return ((BComplex)object).getParentComponent();
    return null;
  }

  /** The properties from the component to the value; null when the target is the component. */
  public Property[] getPropertyPathInComponent()
  {
    if (path == null || path.length == 0 || !(path[0] instanceof Property)) return null;
    Property[] r = new Property[path.length];
    for (int i = 0; i < path.length; ++i) if (path[i] instanceof Property) r[i] = (Property)path[i]; else return null;
    return r;
  }

  public Slot getSlotInComponent() { return path == null || path.length == 0 ? null : path[0]; }

  private final BObject object;
  private final BComponent component;
  private final Slot[] path;
}

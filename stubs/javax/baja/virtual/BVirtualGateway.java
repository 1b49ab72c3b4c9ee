// Stand-in for the host framework: a component holding a space of virtual components made on
// demand. Serves "virtual:" ords from a gateway (or one of its virtuals): an empty body is the
// space's root, "/a/b" the virtual a/b below it.
package javax.baja.virtual;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVirtualGateway
  extends BComponent
{
  /** Made on first use, with its root mounted and running. */
  public synchronized BComponentSpace getVirtualSpace()
  {
    if (space == null)
    {
      BVirtualComponent root = makeVirtualRoot();
      space = new Space(this, root);
      root.mount(space);
      root.start();
    }
    return space;
  }

  protected abstract BVirtualComponent makeVirtualRoot();

  /** Loads the children of a virtual of this gateway, if it can and has not yet. */
  protected abstract void loadVirtualSlots(BVirtualComponent c);

  /** The virtual at the path, loading the slots of a virtual when a name is not there yet; null if none. */
  public BComponent resolveVirtualPath(VirtualPath path)
  {
    BComponent c = getVirtualSpace().getRootComponent();
    for (String n : path.getNames())
    {
      BValue v = c.get(n);
      if (v == null) v = c.loadSlots().get(n);
      if (!(v instanceof BComponent)) return null;
      c = (BComponent)v;
    }
    return c;
  }

  static final class Space
    extends BComponentSpace
  {
    Space(BVirtualGateway gateway, BComponent root) { super("virtual", root); this.gateway = gateway; }
    public BOrd getNavOrd() { return BOrd.make(gateway.getNavOrd(), "virtual:"); }
    final BVirtualGateway gateway;
  }

  private BComponentSpace space;

  static
  {
    BOrd.registerScheme("virtual", (b, q) -> {
      BObject o = b.get();
      BVirtualGateway g = o instanceof BVirtualGateway ? (BVirtualGateway)o : o instanceof BVirtualComponent ? ((BVirtualComponent)o).getVirtualGateway() : null;
      BComponent c = g == null ? null : g.resolveVirtualPath(new VirtualPath(q.getBody()));
      if (c == null) throw new UnresolvedException("Unresolved ord: " + q);
      return new OrdTarget(c);
    });
  }

  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);
}

// Stand-in for the host framework: what a subscriber is told about a component.
package javax.baja.sys;

public final class BComponentEvent
  extends BObject
{
  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;
  public static final int PROPERTY_RENAMED = 3;
  public static final int TOPIC_FIRED = 4;

  public BComponentEvent(int id, BComponent source, Slot slot)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public String toString() { return "event " + id + " " + slot + " on " + source.toPathString(); }

  private final int id;
  private final BComponent source;
  private final Slot slot;

  public static final Type TYPE = Sys.loadType(BComponentEvent.class);
  public Type getType() { return TYPE; }
}

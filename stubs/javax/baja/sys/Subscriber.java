// Stand-in for the host framework: watches components; while it does, they are subscribed.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;

public class Subscriber
{
  public void subscribe(BComponent c)
  {
    synchronized (components) { if (components.contains(c)) return; components.add(c); }
    c.subscribe(this);
  }

  public void unsubscribe(BComponent c)
  {
    synchronized (components) { if (!components.remove(c)) return; }
    c.unsubscribe(this);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : getComponents()) unsubscribe(c);
  }

  public boolean isSubscribed(BComponent c) { synchronized (components) { return components.contains(c); } }
  public int getSubscriptionCount() { synchronized (components) { return components.size(); } }
  public BComponent[] getComponents() { synchronized (components) { return components.toArray(new BComponent[0]); } }

  /** Called for each change of a subscribed component. */
  public void event(BComponentEvent event) {}

  private final List<BComponent> components = new ArrayList<>();
}

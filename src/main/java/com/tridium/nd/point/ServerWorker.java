/*
 * Per-station subscriber that holds server entries indexed by message id and by component, marks
 * them changed on property events, and sends batched "change" requests over the point channel.
 * start registers it as a periodic task every WORKER_SLEEP; each run collects every due entry,
 * rebuilds its message and sends one request. sub and unsub keep both maps and the component
 * subscription consistent under the worker's lock, and kill unregisters the worker and drops
 * everything.
 */
package com.tridium.nd.point;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.net.NotConnectedException;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.util.ICoalesceable;

public class ServerWorker
  extends Subscriber
  implements Runnable, ICoalesceable
{

  public void start()
  {
    // setup periodic task
    BNiagaraNetwork network = this.station.getNiagaraNetwork();
    // Without a network no periodic task exists, so updates are never pushed.
    if ( network != null)
      network.getWorkers().register(this, WORKER_SLEEP);
  }

  public void kill()
  {
    BNiagaraNetwork network = this.station.getNiagaraNetwork();
    if ( network != null)
      network.getWorkers().unregister(this);
    unsubAll();
  }

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public void run()
  {
      try
    {
      // A lost connection or an interrupt is ignored quietly; other failures are logged and the
      // next run tries again.
      FoxRequest msg = getSubscriptionChanges();
      if (msg != null) channel.sendChange(msg);
    }
    catch(NotConnectedException e) {}
    catch(InterruptedException e) {}
    catch(Throwable e) { log.error("Error sendChange()", e); }
  }

  private final synchronized FoxRequest getSubscriptionChanges()
  {
    long now = Clock.ticks();
    FoxRequest msg = null;
    for(Iterator it = byMessageId.iterator(); it.hasNext();)
    {
      ServerEntry entry = (ServerEntry)it.next();

      // check if should send an update
      if (!entry.sendUpdate(now)) continue;

      // The request is created lazily, so a null result means nothing was due and run sends
      // nothing.
      if (msg == null) msg = channel.makeRequest("change");
      msg.add(entry.update(log));
      // changed and lastSent are reset even when the update carried an "err", so the next resend
      // waits for the intervals again.
      entry.changed = false;
      entry.lastSent = now;
    }
    return msg;
  }
  
////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////  

  public synchronized ServerEntry getEntry(int messageId)
  {
    return (ServerEntry)byMessageId.get(messageId);
  }

  public synchronized ServerEntry[] getEntries(BComponent c)
  {
    ServerEntry[] list = (ServerEntry[])byComponent.get(c);
    // Component arrays are replaced, never edited in place, so callers such as event can iterate a
    // returned array without holding the lock.
    if (list == null) return noEntries;
    return list;
  }

  public synchronized ServerEntry[] getAllEntries()
  {
      return (ServerEntry[])byMessageId.toArray(new ServerEntry[byMessageId.size()]);
  }
  
  public synchronized void sub(ServerEntry entry)
  {
    // record subscription
      this.byMessageId.put(entry.messageId, entry);
      // Copy-on-write append: a new array one longer than the old one holds the new entry last.
      ServerEntry[] old = getEntries(entry.component);
      ServerEntry[] mine = new ServerEntry[old.length + 1];
      System.arraycopy(old, 0, mine, 0, old.length);
      mine[old.length] = entry;
      this.byComponent.put(entry.component, mine);

    // now subscribe so we get events
      try
      {
        super.subscribe(entry.component);
      }
      catch(Throwable e)
      {
        // If subscribing fails, both maps are rolled back to their earlier state and the error is
        // swallowed.
        byMessageId.remove(entry.messageId);
        if (old.length == 0) byComponent.remove(entry.component);
        else byComponent.put(entry.component, old);
      }
  }

  public synchronized void unsub(int messageId)
  {
      // unmap messageId
      ServerEntry entry = (ServerEntry)this.byMessageId.get(messageId);
      if (entry == null) return;
      this.byMessageId.remove(entry.messageId);

      // unmap component
      BComponent c = entry.component;
      ServerEntry[] old = getEntries(c);
      // When other entries share the component, this entry is filtered out and the component stays
      // subscribed.
      if (old.length != 1)
      {
        ServerEntry[] mine = new ServerEntry[old.length - 1];
        int n = 0;
        for(int i=0; i<old.length; ++i)
          if (old[i] != entry) mine[n++] = old[i];
        this.byComponent.put(c, mine);
        return;
      }
      // A single remaining entry must be this one; removing it also unsubscribes the component.
      if (old[0] != entry) throw new IllegalStateException();
      this.byComponent.remove(c);

    // now unsubscribe from events
      super.unsubscribe(c);
  }

  public synchronized void unsubAll()
  {
      super.unsubscribeAll();
      this.byMessageId.clear();
      this.byComponent.clear();
  }
  
////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////  

  public void event(BComponentEvent event)
  {
    // only functioning for property change events
    if (event.getId() != BComponentEvent.PROPERTY_CHANGED) return;

    // mark all subscriptions for this component as changed
    ServerEntry[] list = getEntries(event.getSourceComponent());
    for(int i=0; i<list.length; ++i)
    {
      ServerEntry entry = list[i];
  
      // if path root doesn't match event slot, then not a match
      Property[] path = entry.path;
      // Entries with a path only match when the changed slot equals the path's first property;
      // entries on the component itself match any property change.
      if (path != null && path.length > 0)
      {
        Slot slot = event.getSlot();
        if (slot == null) continue;
        Property pathRoot = path[0];
        if (!slot.equals(pathRoot)) continue;
      }
  
      // changed is written under the same lock that getSubscriptionChanges holds while it reads
      // and clears the flag.
      synchronized(this) { entry.changed = true; }
    }
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return station.getName() + ":Server Worker";
  }

////////////////////////////////////////////////////////////////
// ICoalesceable
////////////////////////////////////////////////////////////////

  public Object getCoalesceKey()
  {
    // The worker itself is the key, so repeated queued runs of the same worker collapse into the
    // older one.
    return this;
  }
  
  public ICoalesceable coalesce(ICoalesceable old)
  {
    return old;
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initCollections()
  {
    this.byMessageId = new IntHashMap();
    this.byComponent = new HashMap();
  }
  
  ServerWorker(BNiagaraPointDeviceExt ext)
  {
    initCollections();
    this.points     = ext;
    // Requires the extension's device to be a BNiagaraStation with a "point" channel on its server
    // connection.
    this.station    = (BNiagaraStation)points.getDevice();
    this.connection = station.getServerConnection();
    this.channel    = (BPointChannel) connection.getChannels().get("point", BPointChannel.TYPE);
    this.log        = channel.log;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final static int WORKER_SLEEP = 1000;
  
  public final static ServerEntry[] noEntries = new ServerEntry[0];

  private final FoxLog log;
  private final BNiagaraPointDeviceExt points;
  private final BNiagaraStation station;
  private final BFoxServerConnection connection;
  private final BPointChannel channel;
  
  /**
   * Message id to entry, and component to an array of every entry on that component.
   */
  private IntHashMap byMessageId;
  private HashMap byComponent;


}

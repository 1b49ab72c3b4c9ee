// Stand-in for the host framework: a descriptor that imports a history of the device. The local
// config is the remote one with this import added to its source; it counts its on-demand
// subscribers.
package javax.baja.driver.history;

import javax.baja.history.BHistoryConfig;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryImport
  extends BArchiveDescriptor
{
  public static final Property onDemandPollEnabled = newProperty(0, true, null);
  public static final Property onDemandPollFrequency = newProperty(0, javax.baja.sys.BRelTime.makeSeconds(60), null);

  /** The context of an execute that must run before the caller goes on. */
  public static final Context syncHistoryPoll = new BasicContext();

  public boolean getOnDemandPollEnabled() { return getBoolean(onDemandPollEnabled); }
  public synchronized int updateHistorySubscriptionCount(int change) { return subscribers += change; }

  public BHistoryConfig makeLocalConfig(BHistoryConfig remote)
  {
    BHistoryConfig c = (BHistoryConfig)remote.newCopy();
    c.setSource(BOrdList.add(c.getSource(), getSlotPathOrd()));
    return c;
  }

  private int subscribers;

  public static final Type TYPE = Sys.loadType(BHistoryImport.class);
}

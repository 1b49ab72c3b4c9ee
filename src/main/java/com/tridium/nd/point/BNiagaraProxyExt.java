package com.tridium.nd.point;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import java.util.HashMap;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

/**
 * Infrastructure for Niagara proxy points.
 *
 */
public class BNiagaraProxyExt
  extends BProxyExt
  implements INiagaraProxyExt, IProxyActionParent
{
//region Properties
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>writeValue</code> property.
   */
  public static final Property writeValue = newProperty(Flags.HIDDEN, BProxyExt.writeValue.getDefaultValue());
  
  /**
   * Slot for the <code>pointId</code> property.
   * Point identifier on the remote station
   * @see #getPointId
   * @see #setPointId
   */
  public static final Property pointId = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the <code>pointId</code> property.
   * Point identifier on the remote station
   * @see #pointId
   */
  public String getPointId() { return getString(pointId); }
  
  /**
   * Set the <code>pointId</code> property.
   * Point identifier on the remote station
   * @see #pointId
   */
  public void setPointId(String v) { setString(pointId, v, null); }
  
  /**
   * Slot for the <code>subscriptionStatus</code> property.
   * Subscription status tracked at the proxy ext level
   * @see #getSubscriptionStatus
   * @see #setSubscriptionStatus
   */
  public static final Property subscriptionStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, "-", null);
  
  /**
   * Get the <code>subscriptionStatus</code> property.
   * Subscription status tracked at the proxy ext level
   * @see #subscriptionStatus
   */
  public String getSubscriptionStatus() { return getString(subscriptionStatus); }
  
  /**
   * Set the <code>subscriptionStatus</code> property.
   * Subscription status tracked at the proxy ext level
   * @see #subscriptionStatus
   */
  public void setSubscriptionStatus(String v) { setString(subscriptionStatus, v, null); }
  
//endregion Properties
  
//region Actions
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>forceUpdate</code> action.
   * @see #forceUpdate()
   */
  public static final Action forceUpdate = newAction(0, null);
  
  /**
   * Invoke the <code>forceUpdate</code> action.
   * @see #forceUpdate
   */
  public void forceUpdate() { invoke(forceUpdate, null, null); }
  
  /**
   * Slot for the <code>getProxyActionDefault</code> action.
   * @see #getProxyActionDefault(BString actionSlotName)
   */
  public static final Action getProxyActionDefault = newAction(Flags.OPERATOR | Flags.HIDDEN, BString.DEFAULT, null);
  
  /**
   * Invoke the <code>getProxyActionDefault</code> action.
   * @see #getProxyActionDefault
   */
  public BValue getProxyActionDefault(BString actionSlotName) { return invoke(getProxyActionDefault, actionSlotName, null); }
  
  /**
   * Slot for the <code>updateSubscriptionStatus</code> action.
   * Copies the latest proxy subscription status into the subscriptionStatus property
   * @see #updateSubscriptionStatus()
   */
  public static final Action updateSubscriptionStatus = newAction(Flags.HIDDEN | Flags.ASYNC, null);
  
  /**
   * Invoke the <code>updateSubscriptionStatus</code> action.
   * Copies the latest proxy subscription status into the subscriptionStatus property
   * @see #updateSubscriptionStatus
   */
  public void updateSubscriptionStatus() { invoke(updateSubscriptionStatus, null, null); }
  
//endregion Actions
  
//region Type
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);
  
//endregion Type
  
//region Fields
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private static FoxLog defaultLog;
  /**
   * Every instance starts out logging to this shared "fox.point" log; started() switches to the
   * channel's own log when it can reach it.
   */
  static
  {
    defaultLog = FoxLog.make("fox.point");
  }
  
  private FoxLog log;             // log
  private int messageId;          // id on subscribe messages
  private volatile BSubscriptionState subscriptionState;
  private volatile String subscriptionError;
  /**
   * Starts true and is set again by forceUpdate, so the first subscribe and every forced one also
   * ask for a fresh action set.
   */
  private boolean actionFetchRequired; // triggered by forceUpdate, get updated Action set
  /**
   * Holds the latest status until the updateSubscriptionStatus action copies it into the
   * subscriptionStatus property; starts as "-", the same as the property default.
   */
  private volatile String proxyExtSubStatus;
  
//endregion Fields
  
//region Access
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public Type getDeviceExtType()    // type of device ext
  {
    return BNiagaraPointDeviceExt.TYPE;
  }
  
  /**
   * Always read-only; write() also always returns false, and started() puts a writable parent
   * point into error.
   */
  public BReadWriteMode getMode()      // proxy mode
  {
    return BReadWriteMode.readonly;
  }
  
  public final BNiagaraPointDeviceExt getNiagaraPoints()    // point device ext
  {
    return (BNiagaraPointDeviceExt)getDeviceExt();
  }
  
  public final BNiagaraTuningPolicy getNiagaraTuningPolicy()  // current tuning policy
  {
    return (BNiagaraTuningPolicy)getTuningPolicy();
  }
  
  /**
   * Any other parent, or no parent at all, is treated as "s".
   */
  public final String getPointType()        // point type - b, n, e, s
  {
    BObject parent = getParent();
    if ( parent instanceof BBooleanPoint ) return "b";
    else if ( parent instanceof BNumericPoint ) return "n";
    else if ( parent instanceof BEnumPoint ) return "e";
    else return "s";
  }
  
  public Log getLog()
  {
    return log.log();
  }
  
  public BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation) getDevice();
  }
  
  public String getStationName()
  {
    return getNiagaraStation().getStationName();
  }
  
  /**
   * Shared with the whole point device ext, so every proxy ext on the same station locks on the
   * same object.
   */
  public Object getStateLock()
  {
    return getNiagaraPointDeviceExt().stateLock;
  }
  
  public final BSubscriptionState getSubscriptionState()
  {
    return subscriptionState;
  }
  
  public final void setSubscriptionState(BSubscriptionState subscriptionState)
  {
    this.subscriptionState = subscriptionState;
  }
  
  public final String getSubscriptionError()             // subscription error
  {
    return subscriptionError;
  }
  
  public final void setSubscriptionError(String error)        // subscription error
  {
    NiagaraProxyExtSupport.setSubscriptionError(this, error);
  }
  
  public final void commitSubscriptionError(String error)        // subscription error
  {
    subscriptionError = error;
  }
  
  /**
   * Does nothing while stopped.
   */
  private final void forceUnsubscribe()      // force unsubscription
  {
    if ( !isRunning() ) return;
    
    NiagaraProxyExtSupport.unsubscribed(this);
  }
  
  public boolean isPointSubscribed()      // are we in subscribed state
  {
    return isParentPointSubscribed();
  }
  
  public int getMessageId()
  {
    return messageId;
  }
  
  public BNiagaraPointDeviceExt getNiagaraPointDeviceExt()
  {
    return getNiagaraPoints();
  }
  
  /**
   * The field is set first so the action reads the new value when it runs.
   */
  public void setProxySubscriptionStatus(String status)
  {
    proxyExtSubStatus = status;
    updateSubscriptionStatus();
  }
  
//endregion Access
  
//region State Transitions
////////////////////////////////////////////////////////////////
// State Transitions
////////////////////////////////////////////////////////////////
  
  void sessionClosed()
  {
    NiagaraProxyExtSupport.close(this);
  }
  
  public final void sendingSubscribe()
  {
    NiagaraProxyExtSupport.sendingSubscribe(this);
  }
  
  public final void sentSubscribe()
  {
    NiagaraProxyExtSupport.sentSubscribe(this);
  }
  
  public final void sendingUnsubscribe()
  {
    NiagaraProxyExtSupport.sendingUnsubscribe(this);
  }
  
  public final void sentUnsubscribe()
  {
    NiagaraProxyExtSupport.sentUnsubscribe(this);
  }
  
  public final void pendingSubscribe()
  {
    NiagaraProxyExtSupport.pendingSubscribe(this);
  }
  
//endregion State Transitions
  
//region Framework Overrides
////////////////////////////////////////////////////////////////
// Framework Overrides
////////////////////////////////////////////////////////////////
  
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // A new point id makes the current subscription stale, so the proxy is reset to unsubscribed
    // and will subscribe again.
    if (p == pointId) forceUnsubscribe();
  }
  
  public void started()
    throws Exception
  {
    super.started();
    
    // register ourself
    ((BNiagaraStation) getDevice()).getPoints().registerProxyExt(this);
    
    // try to cache the channel log
    BNiagaraPointDeviceExt points = null;
    try
    {
      // If the device ext or its channel is not reachable, the exception is swallowed and log
      // keeps the default set in init().
      points = getNiagaraPoints();    // possibl NPE
      this.log = points.getClientChannel().log;    // possible NPE
    }
    catch (Exception e)
    {
    }
    
    // start in good state
    if ( points == null ) return;
    // Held so the state change cannot interleave with the client channel's updates to other
    // proxies.
    synchronized ( points.stateLock )
    {
      // Writable parents are never subscribed; they go straight to the error state with this
      // message.
      if ( getParentPoint().isWritablePoint() )        // we will never support writable
      {
        setSubscriptionError("Cannot use writable point");
        NiagaraProxyExtSupport.proxyError(this);
      }
      else NiagaraProxyExtSupport.unsubscribed(this);
    }
    
  }
  
  public void stopped()
    throws Exception
  {
    // Unregistering happens after super.stopped(), and the worker is told last.
    super.stopped();

    // unregister ourself
    ((BNiagaraStation) getDevice()).getPoints().unregisterProxyExt(this);

    // unsubscribe worker
    BNiagaraPointDeviceExt points = null;
    try
    {
      points = getNiagaraPoints();    // possibly an NPE
    }
    catch (Exception e)
    {
    }
    
    // make sure the worker drops its reference to us
    if ( points == null ) return;
    // The worker may not exist yet, for example before the client connection is up.
    if ( points.clientWorker != null ) points.clientWorker.stopped(this);
  }

  public boolean write(Context cx) { return false;}

  public void readSubscribed(Context cx)
  {
    NiagaraProxyExtSupport.subscribed(this);
  }
  
  public void readUnsubscribed(Context cx)
  {
    NiagaraProxyExtSupport.unsubscribed(this);
  }
  
  public final void readValueOk(BValue newValue)
  {
    readOk((BStatusValue)newValue);
  }
  
//endregion Framework Overrides
  
//region Forced Update
////////////////////////////////////////////////////////////////
// Forced Update
////////////////////////////////////////////////////////////////
  
  public boolean isActionFetchRequired()
  {
    return actionFetchRequired;
  }

  /**
   * The fetch flag is set before the reset, so the subscribe that follows the lease also requests
   * the remote actions.
   */
  public void doForceUpdate()
  {
    log.message("Force update " + NiagaraProxyExtSupport.toTraceString(this));
    actionFetchRequired = true;
    NiagaraProxyExtSupport.unsubscribed(this);          // reset to unsubscribed so a new subscribe is sent
    // The lease brings the parent point back into subscribed use, which triggers a new subscribe
    // from the unsubscribed state.
    getParentComponent().lease();                       // force a lease to get us back up
  }

//endregion Forced Update
  
//region Proxy Actions
////////////////////////////////////////////////////////////////
// Proxy Actions
////////////////////////////////////////////////////////////////
  
  public BValue doGetProxyActionDefault(BString actionSlotName)
    throws Exception
  {
    if ( log.isTraceOn() ) log.trace("getProxyActionDefault " + actionSlotName);
    // The named slot on the parent point must hold a BVirtualAction, or the cast throws.
    BVirtualAction action = (BVirtualAction)getParentPoint().get(actionSlotName.toString());
    return getNiagaraPointDeviceExt().getClientChannel().getActionDefault(this, action);
  }

  /*
   * Removes all Virtual Action and NameMap slots from the parent attaching the slots defined in 
   * the passed array.  This array clones the state of the actions on the remote station.
   */
  public void updateActions(BVirtualAction[] actions)
  {
    BComponent actionParent = (BComponent)getParent();
    if ( getLog().isTraceOn()) getLog().trace("updateActions " + actionParent.getSlotPathOrd());
    // remove all the existing actions
    Property p[] = actionParent.getPropertiesArray();
    BNameMap origDisplayNames = null;
    for ( int i = 0; i < p.length; i++ )
    {
        BValue v = actionParent.get(p[i]);
        // Every name map on the parent is removed, but only the one named "displayNames" is kept
        // for merging.
        if ( v instanceof BNameMap ) 
        {
            actionParent.remove(p[i], BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
            if ( p[i].getName().equals("displayNames"))
                origDisplayNames = (BNameMap)v;
        }
        if ( v instanceof BVirtualAction )
            actionParent.remove(p[i], BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
    }

    // create a set of display names for all the actions
    HashMap names = new HashMap();
    for ( int i = 0; i < actions.length; i++ )
    {
        BVirtualAction action = actions[i];
        // The display name is recorded before the add, so an action skipped as a duplicate still
        // contributes its name.
        names.put(action.getProxyActionName(), BFormat.make(action.getProxyActionDisplayName()));
        try
        {
            // 0x10000 is ORed into the flags the remote station sent for each action.
            actionParent.add(action.getProxyActionName(), action, (action.getProxyActionFlags() | 0x10000));
        } catch (DuplicateSlotException e)
        {
            if ( getLog().isTraceOn()) getLog().trace("Duplicate Slot detected when adding action \"" + action.getProxyActionName() + "\" on " + toPathString());
        } catch (Exception e)
        {
            getLog().error("Cannot add action \"" + action.getProxyActionName() + "\" on " + toPathString(), e);
        }
    }
    
    int nameMapFlags = 65797;
    // The new name map replaces every name map removed above; the merge keeps names the user had
    // already set.
    actionParent.add( "displayNames", mergeDisplayNames(names, origDisplayNames), nameMapFlags);
        
  }
  
  public BValue invokeAction(BVirtualAction action, BValue argument) throws Exception
  {
    BPointChannel pc = getNiagaraPoints().getClientChannel();
    // Returns null rather than throwing when there is no channel or connection yet.
    if ( pc == null ) return null;

    BFoxClientConnection connection = getNiagaraStation().getClientConnection();
    if ( connection == null ) return null;

    BFoxClientConnection.Interest interest = new BFoxClientConnection.Interest()
    {
        public final String toString()
        {
            return "NiagaraProxyExt - invokeAction";
        }
    };

    BValue val = null;
    try
    {
        // The connection is held engaged only for the call, and it is always disengaged in
        // finally, even when invoke throws.
        connection.engageNoRetry(interest);
        val = pc.invoke(this, action, argument);
    } catch(Exception e)
    {
        throw e;
    } finally
    {
        connection.disengage(interest);
    }
    return val;
  }

  /**
   * For keys found in both maps, the original display name wins because it is put last. For
   * example, with new {a: "A1"} and original {a: "Alpha"}, the result is {a: "Alpha"}. If no
   * original map exists, the new names are used as they stand.
   */
  private final BNameMap mergeDisplayNames( HashMap newNames, BNameMap origNames )
  {
    if ( origNames == null )
        return BNameMap.make(newNames);
    else if ( newNames == null )
        return origNames;

    String[] keys = origNames.list();
    if ( keys != null )
    {
        for (int i = 0; i < keys.length; i++)
            newNames.put( keys[i], origNames.get(keys[i]));
    }
    return BNameMap.make(newNames);
  }

  public void doUpdateSubscriptionStatus()
  {
    setSubscriptionStatus(proxyExtSubStatus);
  }
  
//endregion Proxy Actions
  
//region Utilities
////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  
  public String toString(Context cx) { return getPointId(); }
  
  /**
   * Rejects links whose target slot holds a virtual action.
   */
  protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    // Leases only while mounted, before the target slot is read.
    if (isMounted()) lease();
    if (targetSlot.isProperty())
    {
      // The target slot is looked up on the parent point; only virtual actions are refused.
      BValue val = getParent().get(targetSlot.asProperty());
      if (val != null && val instanceof BVirtualAction)
        return LinkCheck.makeInvalid(Lexicon.make(getClass()).get("cannotLinkToAction"));
    }
    return LinkCheck.makeValid();
  }
  
//endregion Utilities
  
  
//region Private Methods
  
  private final void init()
  {
    // These defaults hold until started() runs; messageId is fixed for the instance's lifetime.
    this.log = defaultLog;
    this.messageId = NiagaraProxyExtSupport.newMessageId();
    this.subscriptionState = BSubscriptionState.unsubscribed;
    this.actionFetchRequired = true;
    this.proxyExtSubStatus = "-";
  }
  
  /**
   * Default constructor.
   */
  public BNiagaraProxyExt()
  {
    init();
  }
  
//endregion Private Methods
}

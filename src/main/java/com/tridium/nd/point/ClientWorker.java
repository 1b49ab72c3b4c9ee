package com.tridium.nd.point;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.EngageTimeoutException;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.INiagaraProxyExt;

import java.util.ArrayList;

import javax.baja.net.NotConnectedException;
import javax.baja.util.ICoalesceable;

/////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////

/**
  * ClientWorker is a delegate of the parent point device ext.
  * It is responsible for managing the client side subscription
  * and connection logic.
  *
  */
public class ClientWorker
  implements Runnable, ICoalesceable, BFoxClientConnection.Interest
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public final int hashCode() { return super.hashCode(); }
  public final boolean equals(Object obj) { return this == obj; }
  public final String toString() 
  {  
    try
    {
      return station.getName() + ":Client Worker";  
    }
    catch(Exception e)
    {
      return points.toString();
    }
  }  

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void start()
  {
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if(net != null)
      net.getWorkers().register(this, WORKER_SLEEP);
  }

  public void kill()
  {
     
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if(net != null)
      net.getWorkers().unregister(this);
    connection.disengage(this);
  }

////////////////////////////////////////////////////////////////
// Run
////////////////////////////////////////////////////////////////

  public void run()
  {
    try
    {
      workIt();
    }
    catch(java.lang.InterruptedException e)
    {
      // this is designed to just allow the worker
      // thread to be interrupted and die gracefully
    }
    catch(EngageTimeoutException e)
    {
      log.trace("EngageTimeoutException");
    }
    catch(Throwable e)
    {
      log.error("Error workIt()", e);
    }
  }

////////////////////////////////////////////////////////////////
// Business Logic
////////////////////////////////////////////////////////////////

  public void workIt() throws Exception
  {
    // reset data structures
    toSub.clear();
    toUnsub.clear();
    
    // pick the batches and abort if we don't
    // have any points to subscribe for
    boolean needConnection = pick();
    if (!needConnection)
    {
      connection.disengage(this);
      return;
    }
    
    // now that we have one or more points to send,
    // then make sure we are engaged to the connection
    try
    { 
      connection.engageNoRetry(this, connection.getRetryPeriod().getMillis(), true);
    }
    catch(Exception e)
    {
      // disengage, then let run() report the failure
      try{connection.disengage(this);}catch(Exception ignore){}
      
      throw e;
    }

    // send the subscribe and unsubscribe batches
    try
    {
      sendSub();
      sendUnsub();
      sendStopped();
    }
    catch(NotConnectedException e)
    {
      log.trace("NotConnectedException");
    }
    catch(Exception e)
    {
      log.error("Sending batches", e);
    }
  }

////////////////////////////////////////////////////////////////
// Subscription Business Logic
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // pick()
  ///////////////////////////////////////////////////////////////////////////

  private final boolean pick()
  { 
    synchronized(points.stateLock)
    {
      boolean needConnection = false;
      INiagaraProxyExt[] proxyExts = points.getProxyExtensions();
      for(int i=0; i<proxyExts.length; ++i)
        if(pick(proxyExts[i])) needConnection = true;
      return needConnection;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // pick(INiagaraProxyExt)
  ///////////////////////////////////////////////////////////////////////////

  private final boolean pick(INiagaraProxyExt ext)
  {
    // check for unsubscribed entries
    BSubscriptionState subState = ext.getSubscriptionState();
    if (subState == BSubscriptionState.unsubscribed)
    {
      // if we are no longer subscribed/enabled,
      // or if we are not connected then noop
      if (!ext.isPointSubscribed() ||
          ext.isDisabled() ||
          !connection.isConnected()) 
        return false;
      
      // otherwise we can send another subscribe      
      ext.pendingSubscribe();
    }

    // check for proxy error
    if (subState == BSubscriptionState.proxyError)
      return false;

    // check for subscription
    if (subState == BSubscriptionState.pendingSubscribe ||
        subState== BSubscriptionState.sendingSubscribe)
      toSub.add(ext);
      
    // check for unsubscription
    if (subState == BSubscriptionState.pendingUnsubscribe ||
        subState == BSubscriptionState.sendingUnsubscribe)
      toUnsub.add(ext);

    return true;
  }

  ///////////////////////////////////////////////////////////////////////////
  // sendSub()
  ///////////////////////////////////////////////////////////////////////////

  private final void sendSub() throws Exception
  {
    if(toSub.size() ==0) return;
    try
    {
      synchronized (points.stateLock)
      {
        // still connected?
        if (!connection.isConnected()) throw new NotConnectedException();
        
        // then set pending to sending
        for(int i=0; i<toSub.size(); ++i)
        {
          INiagaraProxyExt ext = (INiagaraProxyExt)toSub.get(i);
          if (ext.getSubscriptionState() != BSubscriptionState.sendingSubscribe)
            ext.sendingSubscribe();
        }
      }
    }
    catch(NotConnectedException nce)
    {
      throw nce;
    } 
    catch(Exception e)
    {
      synchronized (points.stateLock)
      {
        // set entries back to unsubscribed
        for(int i=0; i<toSub.size(); ++i)
        {
          INiagaraProxyExt ext = (INiagaraProxyExt)toSub.get(i);
          ext.setSubscriptionState(BSubscriptionState.unsubscribed);
        }
      }
      throw e;
    }

    // TODO: we should split this list into multiple
    // batches with a max size of 100+ points

    // call channel method to send entire batch
    try
    {
      channel.subscribe(toSub);      
    }
    catch(Exception err)
    {
      synchronized (points.stateLock)
      {
        // set entries back to unsubscribed
        for(int i=0; i<toSub.size(); ++i)
        {
          INiagaraProxyExt ext = (INiagaraProxyExt)toSub.get(i);
          
          ext.setSubscriptionState(BSubscriptionState.unsubscribed);
        }
      }
      throw err;
    }

    // if we were successful sending the subscription,
    // then move each entry to the sent state;
    // if the connection was lost in the meantime,
    // then fail with NotConnectedException
    Exception x = null;
    synchronized (points.stateLock)
    {
      // still connected?
      if (!connection.isConnected()) throw new NotConnectedException();

      for(int i=0; i<toSub.size(); ++i)
      {
        try
        {
          INiagaraProxyExt ext = (INiagaraProxyExt)toSub.get(i);
          ext.sentSubscribe();
        }
        catch(Exception e) {x = e;}
      }
    }

    // if an exception occurred during sentSubscribe, then
    // rethrow it to the caller
    if (x != null) throw x;
  }

////////////////////////////////////////////////////////////////
// Unsubscription Business Logic
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // sendUnsub()
  ///////////////////////////////////////////////////////////////////////////

  private final void sendUnsub() throws Exception
  {
    if(toUnsub.size() ==0 ) return;
    
    // set to sending state; if we lost our
    // connection we need to throw an exception
    synchronized (points.stateLock)
    {
      // still connected?
      if (!connection.isConnected()) throw new NotConnectedException();

      for(int i=0; i<toUnsub.size(); ++i)
      {
        INiagaraProxyExt ext = (INiagaraProxyExt)toUnsub.get(i);
        if (ext.getSubscriptionState() != BSubscriptionState.sendingUnsubscribe)
          ext.sendingUnsubscribe();
      }
    }

    // TODO: we should split this list into multiple
    // batches with a max size of 100+ points

    // call channel method to send entire batch
    channel.unsubscribe(toUnsub);

    // if we were successful sending the unsubscription,
    // then mark each entry as sent;
    // if the connection was lost in the meantime,
    // then fail with NotConnectedException
    Exception x = null;
    synchronized (points.stateLock)
    {
      // still connected?
      if (!connection.isConnected()) throw new NotConnectedException();

      for(int i=0; i<toUnsub.size(); ++i)
      {
        try
        {
          INiagaraProxyExt ext = (INiagaraProxyExt)toUnsub.get(i);
          ext.sentUnsubscribe();
        }
        catch(Exception e) { x = e; }
      }
    }

    // if an exception occurred during sentUnsubscribe, then
    // rethrow it to the caller
    if (x != null) throw x;
  }


////////////////////////////////////////////////////////////////
// Stopped points
////////////////////////////////////////////////////////////////


  ///////////////////////////////////////////////////////////////////////////
  // sendStopped()
  //
  // Sends an unsubscribe for the message ids of stopped points
  // that were queued by stopped(INiagaraProxyExt).
///////////////////////////////////////////////////////////////////////////

  private final void sendStopped() throws Exception
  {
    ArrayList copy;
    if(stopped.size() ==0) return;
    synchronized(stoppedLock)
    {
      copy = this.stopped;
      this.stopped = new ArrayList();
    }
    channel.unsubscribe(copy);  
  }
      	        
  public void stopped(INiagaraProxyExt ext)
  {
    // only points that are not unsubscribed need an unsubscribe
    if (ext.getSubscriptionState() != BSubscriptionState.unsubscribed)
    {
      synchronized(stoppedLock)
      {
	    stopped.add(new Integer(ext.getMessageId()));
      }  	
    }
  } 

////////////////////////////////////////////////////////////////
// ICoalesceable
////////////////////////////////////////////////////////////////

  public Object getCoalesceKey() { return this; }
  public ICoalesceable coalesce(ICoalesceable x) { return x; }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    this.toSub    =  new ArrayList();
    this.toUnsub  = new ArrayList();
    this.stoppedLock = new Object();
    this.stopped = new ArrayList();
  }

  ClientWorker(BNiagaraPointDeviceExt points)
  {
    initialize();
    this.points   = points;
    this.station     = (BNiagaraStation)points.getDevice();
    this.connection  = station.getClientConnection();
    this.channel  = (BPointChannel)connection.getChannels().get("point", BPointChannel.TYPE);
    this.log   = channel.log;
    
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final int WORKER_SLEEP = 1000;

  private final FoxLog log;
  private final BNiagaraPointDeviceExt points;
  private final BNiagaraStation station;
  private final BFoxClientConnection connection;
  private final BPointChannel channel;
  private ArrayList toSub;
  private ArrayList toUnsub;
  private Object stoppedLock;
  private ArrayList stopped;  

}

/*
 * Keeps a list of device status listeners for a virtual gateway that serves as a Niagara device
 * extension. The list is created in the constructor and guarded by its own monitor for every add,
 * remove, clear and notification. On a device status change or client close, the inherited handler
 * runs first, then each registered listener receives the matching callback.
 */
package com.tridium.nd.virtual;

import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualDeviceExt extends BNiagaraVirtualGateway
 */
public final class BNiagaraVirtualDeviceExt extends BNiagaraVirtualGateway 
  implements BINiagaraDeviceExt
{
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  /**
  * Constructor.
  */
  public BNiagaraVirtualDeviceExt()
  {
    // The field has no initializer, so the listener list must be created here before any listener
    // method can run.
    initDeviceStatusListeners();
  }

//////////////////////////////////////////////////////////////////////////
// Observers
//////////////////////////////////////////////////////////////////////////

  /**
  * Remove all device status listeners.
  */
  public void stopped()    
    throws Exception
  {
    // Clearing, rather than nulling, the list means listeners can still register after a stop.
    synchronized( deviceStatusListeners )
    {
      deviceStatusListeners.clear();
    }
  }
  
  /**
  * called after status change on device.
  */  
  public void deviceStatusChanged()
  {
    // The inherited status handling completes before any listener is told, so listeners see its
    // effects.
    doDeviceStatusChanged();

    synchronized( deviceStatusListeners )
    {
      // The list lock is held for the whole loop, so concurrent adds or removes wait until every
      // listener has been called.
      for( Iterator it = deviceStatusListeners.iterator();it.hasNext();)
        ( (IDeviceStatusListener)it.next()).deviceStatusChanged();
    }
  }
  
  public void clientClosed()
  {
    doClientClosed();
    synchronized( deviceStatusListeners )
    {
      for( Iterator it = deviceStatusListeners.iterator();it.hasNext();)
        ( (IDeviceStatusListener)it.next()).clientClosed();
    }
  }
  
  /**
   * Client opening and both server events trigger no handling or listener callbacks.
   */
  public void clientOpened() {}
  
  public void serverClosed() {}
  
  public void serverOpened() {}
  
  public void addDeviceStatusListener( IDeviceStatusListener dsl )
  {
    synchronized( deviceStatusListeners )
    {
      deviceStatusListeners.add( dsl );
    }
  }

  public void removeDeviceStatusListener( IDeviceStatusListener dsl)
  {
    synchronized( deviceStatusListeners )
    {
      deviceStatusListeners.remove( dsl );
    } 
  }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualDeviceExt.class);

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  private Array deviceStatusListeners;
  private void initDeviceStatusListeners()
  {
    deviceStatusListeners = new Array( IDeviceStatusListener.class );
  }

//////////////////////////////////////////////////////////////////////////
// IDeviceStatusListener Interface
//////////////////////////////////////////////////////////////////////////

  public static interface IDeviceStatusListener
  {
    /**
     * Called on each listener after the extension handles a device status change.
     */
    public void deviceStatusChanged();
    /**
     * Called on each listener after the extension handles a client close.
     */
    public void clientClosed();
  }
}

package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * History DeviceExt implementation for NiagaraDriver (ND)
 *
 */
public class BNiagaraHistoryDeviceExt 
  extends BHistoryDeviceExt
  implements BINiagaraDeviceExt
{

/*-
class BNiagaraHistoryDeviceExt
  extends BHistoryDeviceExt
{

  properties
  {

    retryInterval: BRelTime
    flags = hidden
    default = BRelTime.make(BRelTime.MINUTE.multiply(5))

  }
  actions
  {

    retry
    flags = hidden

  }

}
-*/


////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retryInterval</code> property.
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#getRetryInterval
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#setRetryInterval
   */
  public static final Property retryInterval = newProperty(Flags.HIDDEN, BRelTime.makeMinutes(5), null);

  /** Getter for the <code>retryInterval</code> property.*/
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /** Setter for the <code>retryInterval</code> property.*/
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retry</code> action.
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#retry()
   */
  public static final Action retry = newAction(Flags.HIDDEN, null);

  /** Invoke the <code>retry</code> action.*/
  public void retry() { invoke(retry, null, null); }

////////////////////////////////////////////////////////////////
// Class Fields
////////////////////////////////////////////////////////////////

  public static Log logger = Log.getLog("history.archive");

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt defaults
////////////////////////////////////////////////////////////////

  public void clientOpened() {}

  /**
   * The connection callbacks do nothing here; opening or closing client and server connections
   * needs no work from this extension.
   */
  public void clientClosed() {}

  public void serverOpened() {}

  public void serverClosed() {}
  
////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

  public Type getImportDescriptorType() { return BNiagaraHistoryImport.TYPE; }

  /**
   * Imports and exports under this extension are of these ND types, whose doExecute runs over the
   * parent station's fox connection.
   */
  public Type getExportDescriptorType() { return BNiagaraHistoryExport.TYPE; }

  public boolean supportsGenericArchiveFolder() { return true; }

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
////////////////////////////////////////////////////////////////

  public final BFoxClientConnection getClientConnection()
  {
    // The parent must be a BNiagaraStation; another parent type throws ClassCastException, and no
    // parent throws NullPointerException.
    return ((BNiagaraStation)getParent()).getClientConnection();
  }

  public final BArchiveChannel getClientArchiveChannel()
  {
    // Looked up by the name "archive", the name BArchiveChannel gives its super constructor, and
    // by its type.
    return (BArchiveChannel) ((BNiagaraStation)getParent()).getClientConnection().getChannels().get("archive", BArchiveChannel.TYPE);
  }

  public final BHistoryChannel getClientHistoryChannel()
  {
    // The history channel carries the summary, config, time query and append calls used by imports
    // and exports.
    return (BHistoryChannel) ((BNiagaraStation)getParent()).getClientConnection().getChannels().get("history", BHistoryChannel.TYPE);
  }  

  
// BEGIN GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraHistoryDeviceExt.class);
// END GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
  
}

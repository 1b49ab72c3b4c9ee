/*
 * Device extension that sits under a BNiagaraStation and holds the file descriptors. Descriptors
 * reach the network's worker threads through getNiagaraNetwork and the fox client connection
 * through getClientConnection, and both go through the parent station. The connection open and
 * close callbacks do nothing, because each descriptor engages and disengages the connection itself
 * in doExecute.
 */
package com.tridium.nd.file;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The DeviceNetworkExt for the NiagaraFile Driver.
 */
public final class BNiagaraFileDeviceExt
  extends BDescriptorDeviceExt
  implements BINiagaraDeviceExt
{ 

/////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileDeviceExt.class);

/////////////////////////////////////////////////////////////////////////
// Component
/////////////////////////////////////////////////////////////////////////

  public final boolean isParentLegal(BComponent c) { return c instanceof BNiagaraStation; }
  public final BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.std("copy.png");

/////////////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
/////////////////////////////////////////////////////////////////////////

  public final BNiagaraStation getNiagaraStation() { return (BNiagaraStation)getParent(); }
  /**
   * The station cast holds because isParentLegal admits only BNiagaraStation parents.
   */
  public final BNiagaraNetwork getNiagaraNetwork() { return getNiagaraStation().getNiagaraNetwork(); }
  public final BFoxClientConnection getClientConnection() { return getNiagaraStation().getClientConnection(); }
  /**
   * No-ops: this extension keeps no state that depends on the connection being open.
   */
  public final void serverOpened() {}
  public final void serverClosed() {}
  public final void clientOpened() {}
  public final void clientClosed() {}
  
}

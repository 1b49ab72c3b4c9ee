package com.tridium.nd;

/**
 * BINiagaraDeviceExt is implemented by the device extensions of a
 * BNiagaraStation that follow the station's fox connections.
 */
public interface BINiagaraDeviceExt
{
  /** The station's client connection opened. */
  public void clientOpened();

  /** The station's client connection closed. */
  public void clientClosed();

  /** The station's server connection opened. */
  public void serverOpened();

  /** The station's server connection closed. */
  public void serverClosed();
}

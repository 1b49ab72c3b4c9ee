// Stand-in for the host framework: what a Fox connection asks of the station that owns it.
package com.tridium.fox.sys;

import javax.baja.naming.BHost;

import com.tridium.fox.message.FoxMessage;

public interface NiagaraStation
{
  String getStationName();
  BHost getRemoteHost();
  int getFoxPort();
  String getScheme();
  void initHello(FoxMessage hello) throws Exception;
  void clientOpened();
  void clientClosed();
  void serverOpened();
  void serverClosed();
}

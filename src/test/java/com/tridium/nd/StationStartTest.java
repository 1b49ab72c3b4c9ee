/*
 * Starts a station in this JVM and checks that its Niagara network is mounted under Drivers,
 * running, and in fault as unlicensed.
 */
package com.tridium.nd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import javax.baja.naming.BOrd;

import org.junit.jupiter.api.Test;

import com.tridium.sys.StationMain;

class StationStartTest
{
  @Test
  void startMountsTheNetworkUnderDriversUnlicensed() throws Exception
  {
    // A fresh temp station.home keeps this station's files apart from other runs.
    System.setProperty("station.home", Files.createTempDirectory("demoA").toString());
    BNiagaraNetwork network = StationMain.start("demoA", 0);
    assertSame(network, BOrd.make("slot:/Drivers/NiagaraNetwork").get());
    assertTrue(network.isRunning());
    assertTrue(network.getStatus().isFault());
    assertEquals("unlicensed", network.getFaultCause());
  }
}

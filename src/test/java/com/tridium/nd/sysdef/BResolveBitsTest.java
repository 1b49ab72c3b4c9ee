/*
 * Checks that turnOn and turnOff return the shared BResolveBits constants, that isBits needs the
 * exact flag set rather than a subset, and that the text form is the number of the flags,
 * HOST|NETWORK being "5", with non-numeric text refused.
 */
package com.tridium.nd.sysdef;

import static com.tridium.nd.sysdef.BResolveBits.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BResolveBitsTest
{
  @Test
  void turnOnOffAndIsBits()
  {
    BResolveBits hs = host.turnOn(services);
    assertTrue(hs.isStation());
    assertSame(DEFAULT, hs.turnOn(network));
    assertSame(host, hs.turnOff(services));
    // True only for exactly host and services; the next line shows that a set differing by one
    // flag fails.
    assertTrue(hs.isBits(HOST | SERVICES));
    assertFalse(hs.isBits(HOST | NETWORK));
    // Zero matches only the empty set, NONE, never a set with flags on.
    assertFalse(hs.isBits(0));
    assertTrue(NONE.isBits(0));
  }

  @Test
  void encodingRoundTripsAndRefusesBadText() throws Exception
  {
    BResolveBits hn = make(HOST | NETWORK);
    assertEquals("5", hn.encodeToString());
    assertSame(hn, DEFAULT.decodeFromString("5"));
    assertEquals("{ host network }", hn.toString(null));
    assertThrows(IOException.class, () -> DEFAULT.decodeFromString("z"));
  }
}

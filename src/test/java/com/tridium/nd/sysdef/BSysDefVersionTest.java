/*
 * Checks that versions parse from "creation;version" text, order by creation first and version
 * second, and that IDENTITY compares equal to any version and is returned unchanged by increment.
 */
package com.tridium.nd.sysdef;

import static com.tridium.nd.sysdef.BSysDefVersion.IDENTITY;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BSysDefVersionTest
{
  /**
   * Decoding returns the base type, so the result is cast.
   */
  private static BSysDefVersion v(String s) throws IOException { return (BSysDefVersion)BSysDefVersion.DEFAULT.decodeFromString(s); }

  @Test
  void ordersByCreationThenVersionAndIdentityMatchesAll() throws Exception
  {
    BSysDefVersion a = v("1000;3");
    assertEquals(v("1000;4"), a.increment());
    assertTrue(a.increment().newerThan(a));
    // Creation 1001 beats 1000 even though its version 0 is below 4.
    assertTrue(v("1001;0").newerThan(a.increment()));
    assertFalse(a.newerThan(v("1001;0")));
    assertEquals(0, IDENTITY.compareTo(a));
    // "-1;-1" also compares equal to a, as IDENTITY does.
    assertEquals(0, a.compareTo(v("-1;-1")));
    assertSame(IDENTITY, IDENTITY.increment());
  }

  @Test
  void encodingRoundTripsAndRefusesBadText() throws Exception
  {
    assertEquals("1000;3", v("1000;3").encodeToString());
    // Text without the ';' separator is refused.
    assertThrows(IOException.class, () -> v("1000"));
    assertThrows(IOException.class, () -> v("x;1"));
  }
}

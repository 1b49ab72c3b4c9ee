/*
 * Checks BSimpleMap: its string encoding round trip, the type checks and entry order of make, and
 * remove, which leaves the source map unchanged.
 */
package com.tridium.nd.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;

import org.junit.jupiter.api.Test;

class BSimpleMapTest
{
  private static BString s(String v) { return BString.make(v); }

  private static BSimpleMap map(String... kv)
  {
    // A LinkedHashMap keeps the pairs in argument order. kv must have an even length, or kv[i + 1]
    // throws.
    LinkedHashMap m = new LinkedHashMap();
    for (int i = 0; i < kv.length; i += 2) m.put(s(kv[i]), s(kv[i + 1]));
    return BSimpleMap.make(m);
  }

  @Test
  void encodingRoundTripsEvenWithDelimiters() throws Exception
  {
    // A key and a value contain ';', so the round trip covers delimiter characters.
    BSimpleMap m = map("a;1", "x;y", "b", "2");
    assertEquals(m, BSimpleMap.DEFAULT.decodeFromString(m.encodeToString()));
  }

  @Test
  void makeRefusesMixedTypesAndKeepsOrder()
  {
    LinkedHashMap mixed = new LinkedHashMap();
    mixed.put(s("a"), s("1"));
    mixed.put(BInteger.make(1), s("1"));
    assertThrows(BajaRuntimeException.class, () -> BSimpleMap.make(mixed));
    BSimpleMap m = map("a", "1", "b", "2");
    // Adding a BInteger value to a map of BString values throws, as a mixed map given to make
    // does.
    assertThrows(BajaRuntimeException.class, () -> BSimpleMap.make(m, s("c"), BInteger.make(3)));
    // equals compares entries in order, so the replaced key must still come first
    BSimpleMap r = BSimpleMap.make(BSimpleMap.make(m, s("c"), s("3")), s("a"), s("9"));
    assertEquals(map("a", "9", "b", "2", "c", "3"), r);
  }

  @Test
  void removeAnswersMapWithoutKeyAndEmptyIsNull()
  {
    BSimpleMap m = map("a", "1", "b", "2");
    assertEquals(map("b", "2"), BSimpleMap.remove(m, s("a")));
    assertEquals(2, m.size());
    // Removing the only key gives a null map, and make with no entries gives the NULL instance
    // itself.
    assertTrue(BSimpleMap.remove(map("a", "1"), s("a")).isNull());
    assertSame(BSimpleMap.NULL, map());
  }
}

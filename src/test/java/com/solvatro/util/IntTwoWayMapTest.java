/*
 * Checks that IntTwoWayMap finds a value by int and an int by value, and that it keeps both
 * directions through serialization. It also checks that a mapping is refused once set unless put
 * is given false.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class IntTwoWayMapTest {
  @Test
  void mapsBothWays() throws Exception {
    IntTwoWayMap<String> map = IntTwoWayMap.forSize(4);
    map.put(1, "one");
    map.put(2, "two", true);
    assertEquals("one", map.get(1));
    assertEquals(2, map.get("two"));
    // An absent object gives NO_KEY, while an absent int gives null.
    assertEquals(IntTwoWayMap.NO_KEY, map.get("three"));
    assertNull(map.get(3));
    assertEquals(Set.of("one", "two"), map.objectSet());
    assertEquals(Set.of(1, 2), map.intSet());
    IntTwoWayMap<String> back = Serial.roundTrip(map);
    assertEquals(2, back.size());
    assertEquals("two", back.get(2));
    assertEquals(1, back.get("one"));
  }

  @Test
  void checkedRemapThrows() {
    IntTwoWayMap<String> map = new IntTwoWayMap<>(8);
    map.put(1, "a", true);
    IllegalStateException thrown = assertThrows(IllegalStateException.class,
        () -> map.put(2, "a", true));
    assertTrue(thrown.getMessage().startsWith("Attempt to re-map"));
    // The two-argument put refuses too, when given a new value for key 1.
    assertThrows(IllegalStateException.class, () -> map.put(1, "b"));
    // Passing false lets "a" move to key 5.
    map.put(5, "a", false);
    assertEquals(5, map.get("a"));
  }
}

/*
 * Checks IntKeyedMap: int keys at the edges of the range, keys sharing a slot, growth, and the
 * NO_KEY value that is refused. It also covers the key, value and entry views, shallow and deep
 * clones, and a serialization round trip.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IntKeyedMapTest {
  @Test
  void negativeZeroAndCollidingKeysPastGrowth() {
    IntKeyedMap<String> map = new IntKeyedMap<>();
    // -1 and MAX_VALUE share a home slot once the sign bit is cleared
    int[] keys = {0, -1, Integer.MAX_VALUE, -5, 5, Integer.MIN_VALUE + 1};
    for (int key : keys) {
      assertNull(map.put(key, "v" + key));
    }
    // 200 more keys make the map grow with the edge keys already in it.
    for (int i = 100; i < 300; i++) {
      map.put(i, "v" + i);
    }
    assertEquals(keys.length + 200, map.size());
    for (int key : keys) {
      assertEquals("v" + key, map.get(key));
      // A boxed Integer key must find the same entry as the int key.
      assertEquals("v" + key, map.get(Integer.valueOf(key)));
    }
    assertEquals("v-1", map.put(-1, "again"));
    assertEquals("again", map.remove(-1));
    assertFalse(map.containsKey(-1));
    // Removing -1 must not cut off MAX_VALUE, which shares its slot.
    assertEquals("v" + Integer.MAX_VALUE, map.get(Integer.MAX_VALUE));
    assertNull(map.remove(-1));
    // NO_KEY is refused for lookups as well as for puts.
    assertThrows(IllegalArgumentException.class,
        () -> map.put(IntKeyedMap.NO_KEY, "x"));
    assertThrows(IllegalArgumentException.class,
        () -> map.get(IntKeyedMap.NO_KEY));
    // A key mapped to null still counts as present.
    map.put(7, null);
    assertTrue(map.containsKey(7));
    assertTrue(map.containsValue(null));
    assertEquals(map, new HashMap<>(map));
    assertEquals(new HashMap<>(map).hashCode(), map.hashCode());
  }

  @Test
  void viewsReadAndRemove() {
    IntKeyedMap<String> map = new IntKeyedMap<>();
    // Keys -20..19 make 40 entries, and dropping the negatives leaves 0..19, so 20.
    for (int i = -20; i < 20; i++) {
      map.put(i, "v" + i);
    }
    for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext();) {
      if (it.next() < 0) {
        it.remove();
      }
    }
    assertEquals(20, map.size());
    assertTrue(map.values().contains("v3"));
    assertTrue(map.entrySet().contains(Map.entry(3, "v3")));
    assertFalse(map.entrySet().remove(Map.entry(3, "v4")));
    assertTrue(map.entrySet().remove(Map.entry(3, "v3")));
    for (Object o : map.entrySet()) {
      Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) o;
      // setValue through the entry view writes back, so "v4" becomes "v4!".
      entry.setValue(entry.getValue() + "!");
    }
    assertEquals("v4!", map.get(4));
    assertTrue(map.keySet().remove(4));
    map.values().remove("v5!");
    assertFalse(map.containsKey(5));
    // Keys 3, 4 and 5 were removed from the 20, which leaves 17.
    assertEquals(17, map.keySet().size());
  }

  @Test
  void clonesAreIndependent() throws Exception {
    IntKeyedMap<List<String>> map = new IntKeyedMap<>();
    List<String> list = new ArrayList<>(Arrays.asList("a"));
    map.put(1, list);
    map.put(2, null);
    IntKeyedMap<List<String>> shallow = (IntKeyedMap<List<String>>) map.clone();
    // The deep copy equals the map but holds a new list, and keeps key 2 with its null value.
    IntKeyedMap<List<String>> deep =
        (IntKeyedMap<List<String>>) map.deepClone(new HashMap<>());
    shallow.remove(1);
    assertSame(list, map.get(1));
    assertEquals(map, deep);
    assertNotSame(list, deep.get(1));
    assertTrue(deep.containsKey(2));
  }

  @Test
  void serializationRoundTrip() throws Exception {
    IntKeyedMap<String> map = new IntKeyedMap<>();
    for (int i = -30; i < 30; i++) {
      map.put(i * 7, "v" + i);
    }
    IntKeyedMap<String> back = Serial.roundTrip(map);
    assertEquals(map, back);
    assertEquals("v0", back.remove(0));
    back.put(1000, "x");
    assertEquals(60, back.size());
  }
}

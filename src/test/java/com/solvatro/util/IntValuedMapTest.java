/*
 * Checks IntValuedMap, which maps objects to non-negative ints and uses NO_KEY for "absent". It
 * covers int and boxed access, the refusal of negative values and null keys, the views, shallow
 * and deep clones, and a serialization round trip.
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

class IntValuedMapTest {
  @Test
  void putGetRemoveInts() {
    IntValuedMap<String> map = new IntValuedMap<>();
    for (int i = 0; i < 200; i++) {
      // put of a new key returns NO_KEY, since there is no previous value.
      assertEquals(IntValuedMap.NO_KEY, map.put("k" + i, i));
    }
    assertEquals(5, map.put("k5", 50));
    assertEquals(50, map.getInt("k5"));
    assertEquals(Integer.valueOf(50), map.get("k5"));
    assertEquals(IntValuedMap.NO_KEY, map.getInt("absent"));
    assertNull(map.get("absent"));
    // A null key is looked up as absent rather than throwing.
    assertEquals(IntValuedMap.NO_KEY, map.getInt(null));
    assertEquals(50, map.removeInt("k5"));
    assertEquals(IntValuedMap.NO_KEY, map.removeInt("k5"));
    assertEquals(Integer.valueOf(6), map.remove("k6"));
    // Of the 200 keys, k5 and k6 are removed, which leaves 198.
    assertEquals(198, map.size());
    assertTrue(map.containsValue(7));
    assertFalse(map.containsValue(6));
    // A negative value is refused, and the failed put stores nothing.
    assertThrows(IllegalArgumentException.class, () -> map.put("neg", -1));
    assertThrows(NullPointerException.class, () -> map.put(null, 1));
    assertFalse(map.containsKey("neg"));
    assertEquals(new HashMap<>(map), map);
    assertEquals(map, new HashMap<>(map));
    assertEquals(new HashMap<>(map).hashCode(), map.hashCode());
  }

  @Test
  void viewsReadAndRemove() {
    IntValuedMap<String> map = new IntValuedMap<>();
    for (int i = 0; i < 30; i++) {
      map.put("k" + i, i);
    }
    // "k0", "k10" and "k20" go, which leaves 27. Removing the odd values 1..29 then takes 15 more,
    // so 12 remain.
    for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
      if (it.next().endsWith("0")) {
        it.remove();
      }
    }
    for (Iterator<Integer> it = map.values().iterator(); it.hasNext();) {
      if (it.next() % 2 == 1) {
        it.remove();
      }
    }
    assertEquals(12, map.size());
    assertTrue(map.entrySet().contains(Map.entry("k2", 2)));
    assertFalse(map.entrySet().remove(Map.entry("k2", 3)));
    assertTrue(map.entrySet().remove(Map.entry("k2", 2)));
    for (Object o : map.entrySet()) {
      Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) o;
      // setValue writes back through the view, so k4 goes from 4 to 104.
      entry.setValue(entry.getValue() + 100);
    }
    assertEquals(104, map.getInt("k4"));
    assertTrue(map.keySet().contains("k4"));
    assertFalse(map.keySet().contains("k3"));
  }

  @Test
  void clonesAreIndependent() throws Exception {
    IntValuedMap<List<String>> map = new IntValuedMap<>();
    List<String> list = new ArrayList<>(Arrays.asList("a"));
    map.put(list, 1);
    IntValuedMap<List<String>> shallow = (IntValuedMap<List<String>>) map.clone();
    IntValuedMap<List<String>> deep =
        (IntValuedMap<List<String>>) map.deepClone(new HashMap<>());
    // Changing the shallow clone leaves the original's value 1.
    shallow.put(list, 2);
    assertEquals(1, map.getInt(list));
    assertEquals(map, deep);
    // The deep copy's key is a new list equal to the original.
    List<String> copy = deep.keySet().iterator().next();
    assertNotSame(list, copy);
    assertEquals(list, copy);
  }

  @Test
  void serializationRoundTrip() throws Exception {
    IntValuedMap<String> map = new IntValuedMap<>();
    for (int i = 0; i < 40; i++) {
      map.put("k" + i, i);
    }
    IntValuedMap<String> back = Serial.roundTrip(map);
    assertEquals(map, back);
    assertEquals(3, back.removeInt("k3"));
    back.put("new", 0);
    assertEquals(40, back.size());
  }
}

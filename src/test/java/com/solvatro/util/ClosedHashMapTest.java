/*
 * Checks ClosedHashMap against java.util.HashMap and the Map contract. It covers random puts and
 * removes, removal through the key, value and entry views, cloning and deep cloning, and a
 * serialization round trip. The round trip uses the Serial.roundTrip helper.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ClosedHashMapTest {
  @Test
  void behavesLikeHashMap() {
    ClosedHashMap<Integer, String> map = new ClosedHashMap<>();
    HashMap<Integer, String> model = new HashMap<>();
    // A fixed seed makes the 5000 random operations the same on every run, so a failure can be
    // reproduced.
    Random random = new Random(7);
    for (int i = 0; i < 5000; i++) {
      // Keys fall in -150..149, only 300 values, so most puts replace an existing key and many
      // removes hit a present one.
      Integer key = random.nextInt(300) - 150;
      // About one value in ten is null, so null values go through put, remove and the comparisons.
      String value = random.nextInt(10) == 0 ? null : "v" + i;
      if (random.nextInt(3) == 0) {
        assertEquals(model.remove(key), map.remove(key));
      } else {
        assertEquals(model.put(key, value), map.put(key, value));
      }
      assertEquals(model.size(), map.size());
    }
    // The range -151..150 also probes -151 and 150, which are never inserted.
    for (int key = -151; key < 151; key++) {
      assertEquals(model.containsKey(key), map.containsKey(key));
      assertEquals(model.get(key), map.get(key));
    }
    // With the fixed seed, at least one null value must still be present, and containsValue has to
    // find it.
    assertTrue(map.containsValue(null));
    assertEquals(model, map);
    assertEquals(map, model);
    assertEquals(map, new ClosedHashMap<>(model));
    assertEquals(new ClosedHashMap<>(model).hashCode(), map.hashCode());
    model.put(0, "zero");
    map.put(0, "zero");
    assertEquals(model.hashCode(), map.hashCode());
    assertEquals(model.entrySet().hashCode(), map.entrySet().hashCode());
    assertFalse(map.containsKey(null));
    assertNull(map.get(null));
    // Null keys are looked up as absent but refused on put.
    assertThrows(NullPointerException.class, () -> map.put(null, "x"));
    map.put(1000, "other");
    assertNotEquals(map, new ClosedHashMap<>(model));
    map.clear();
    assertTrue(map.isEmpty());
    assertNull(map.get(1000));
  }

  @Test
  void viewIteratorsRemove() {
    ClosedHashMap<Integer, Integer> map = new ClosedHashMap<>();
    for (int i = 0; i < 100; i++) {
      map.put(i, i * 10);
    }
    // Each view removes a different set of keys. Even keys go through keySet. Values that are
    // multiples of 30, meaning keys that are multiples of 3, go through values. Multiples of 5 go
    // through entrySet.
    for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext();) {
      if (it.next() % 2 == 0) {
        it.remove();
      }
    }
    for (Iterator<Integer> it = map.values().iterator(); it.hasNext();) {
      if (it.next() % 30 == 0) {
        it.remove();
      }
    }
    for (Iterator<Map.Entry<Integer, Integer>> it = map.entrySet()
        .iterator(); it.hasNext();) {
      Map.Entry<Integer, Integer> entry = it.next();
      assertEquals(entry.getKey() * 10, entry.getValue());
      if (entry.getKey() % 5 == 0) {
        it.remove();
      } else {
        // setValue has to write through to the map. For example, key 7 is kept, so its value 70
        // becomes -7, which the checks further down expect.
        entry.setValue(-entry.getKey());
      }
    }
    for (int i = 0; i < 100; i++) {
      boolean kept = i % 2 != 0 && i % 3 != 0 && i % 5 != 0;
      assertEquals(kept, map.containsKey(i), "key " + i);
      assertEquals(kept ? Integer.valueOf(-i) : null, map.get(i));
    }
    assertTrue(map.entrySet().contains(Map.entry(7, -7)));
    // An entry matches only if its value matches too, so (7, 7) is not removed while the map holds
    // 7 → -7.
    assertFalse(map.entrySet().remove(Map.entry(7, 7)));
    assertTrue(map.entrySet().remove(Map.entry(7, -7)));
    assertTrue(map.keySet().remove(11));
    assertFalse(map.containsKey(11));
    Iterator<Integer> stale = map.keySet().iterator();
    map.put(500, 1);
    // A put after the iterator was made must make its next call throw.
    assertThrows(ConcurrentModificationException.class, stale::next);
  }

  @Test
  void clonesAreIndependent() throws Exception {
    ClosedHashMap<String, List<String>> map = new ClosedHashMap<>();
    List<String> shared = new ArrayList<>(Arrays.asList("a"));
    map.put("one", shared);
    map.put("two", shared);
    ClosedHashMap<String, List<String>> shallow =
        (ClosedHashMap<String, List<String>>) map.clone();
    // Both keys hold one list, and the deep copy must keep them sharing one new list, not two.
    ClosedHashMap<String, List<String>> deep =
        (ClosedHashMap<String, List<String>>) StandardUtils.deepCloneRoot(map);
    shallow.remove("one");
    assertTrue(map.containsKey("one"));
    assertSame(shared, shallow.get("two"));
    assertNotSame(shared, deep.get("one"));
    assertSame(deep.get("one"), deep.get("two"));
    deep.get("one").add("b");
    assertEquals(Arrays.asList("a"), shared);
  }

  @Test
  void deepCloneKeepsNullValue() throws Exception {
    ClosedHashMap<String, Object> map = new ClosedHashMap<>();
    map.put("none", null);
    // A null value must survive deepClone with its key still present.
    ClosedHashMap<String, Object> deep =
        (ClosedHashMap<String, Object>) map.deepClone(new HashMap<>());
    assertTrue(deep.containsKey("none"));
    assertNull(deep.get("none"));
  }

  @Test
  void serializationRoundTrip() throws Exception {
    ClosedHashMap<String, Integer> map = new ClosedHashMap<>();
    for (int i = 0; i < 40; i++) {
      map.put("k" + i, i);
    }
    map.put("null", null);
    ClosedHashMap<String, Integer> back = Serial.roundTrip(map);
    assertEquals(map, back);
    assertEquals(Integer.valueOf(39), back.remove("k39"));
    back.put("new", 1);
    // There are 40 "k" keys plus "null", then one removed and one added, so 41; the copy must
    // still accept changes.
    assertEquals(41, back.size());
  }
}

/*
 * Checks HQNhashtable: put, get, remove and the value test contains. It covers the keys, values
 * and key-then-value enumerations, locking and locked clones, equality and hash across capacities,
 * and a serialization round trip that keeps the lock.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class HQNhashtableTest {
  /**
   * Drains an enumeration and then requires that one more nextElement throws
   * NoSuchElementException.
   */
  private static List<Object> list(final Enumeration e) {
    List<Object> items = new ArrayList<>();
    while (e.hasMoreElements()) {
      items.add(e.nextElement());
    }
    assertThrows(NoSuchElementException.class, e::nextElement);
    return items;
  }

  @Test
  void putGetRemoveContains() {
    HQNhashtable table = new HQNhashtable();
    for (int i = 0; i < 100; i++) {
      assertNull(table.put("k" + i, i));
    }
    // put returns the value it replaces, here 5.
    assertEquals(5, table.put("k5", 55));
    assertEquals(55, table.get("k5"));
    assertTrue(table.containsKey("k99"));
    assertTrue(table.contains(99));
    // contains tests values, and 5 was replaced by 55.
    assertFalse(table.contains(5));
    for (int i = 0; i < 100; i += 2) {
      assertNotNull(table.remove("k" + i));
    }
    assertNull(table.remove("k0"));
    for (int i = 1; i < 100; i += 2) {
      assertTrue(table.containsKey("k" + i), "k" + i);
    }
    assertEquals(50, table.size());
    assertThrows(NullPointerException.class, () -> table.put(null, 1));
    assertThrows(RuntimeException.class, () -> table.get(null));
    table.clear();
    assertTrue(table.isEmpty());
  }

  @Test
  void enumeratesAndPrintsEntries() {
    HQNhashtable table = new HQNhashtable();
    table.put("a", 1);
    table.put("b", null);
    List<Object> keys = list(table.keys());
    List<Object> values = list(table.elements());
    // keysElements gives each key followed by its value, in the same slot order as keys and
    // elements, as the loop below checks.
    List<Object> both = list(table.keysElements());
    assertEquals(List.of("a", "b"), keys.stream().sorted().toList());
    assertEquals(2, values.size());
    assertTrue(values.contains(1) && values.contains(null));
    assertEquals(4, both.size());
    for (int i = 0; i < 2; i++) {
      assertEquals(keys.get(i), both.get(2 * i));
      assertEquals(values.get(i), both.get(2 * i + 1));
    }
    assertTrue(table.contains(null));
    String text = table.toString();
    assertTrue(text.startsWith("{ 2 entries: "), text);
    assertTrue(text.contains("a=1") && text.contains("b=null"), text);
    assertEquals(Collections.emptyList(), list(new HQNhashtable().keys()));
  }

  @Test
  void lockRefusesWrites() {
    HQNhashtable table = new HQNhashtable();
    table.put("a", 1);
    // The locked clone does not see the later put of "b" into the original.
    HQNhashtable frozen = (HQNhashtable) table.lockedClone();
    assertTrue(frozen.isLocked());
    assertFalse(table.isLocked());
    table.put("b", 2);
    assertFalse(frozen.containsKey("b"));
    // Cloning a locked table hands back the same object.
    assertSame(frozen, frozen.clone());
    table.lock();
    // Each write on a locked table throws, and the size and contents stay as they were before
    // lock.
    assertThrows(RuntimeException.class, () -> table.put("c", 3));
    assertThrows(RuntimeException.class, () -> table.remove("a"));
    assertThrows(RuntimeException.class, table::clear);
    assertEquals(2, table.size());
    assertEquals(1, table.get("a"));
  }

  @Test
  void equalityHashAndSerialization() throws Exception {
    HQNhashtable small = new HQNhashtable();
    // One table is larger and its keys go in reverse order, yet equality and hash must depend on
    // the entries alone.
    HQNhashtable large = new HQNhashtable(100);
    for (int i = 0; i < 10; i++) {
      small.put(i, "v" + i);
      large.put(9 - i, "v" + (9 - i));
    }
    small.put("n", null);
    large.put("n", null);
    assertEquals(small, large);
    assertEquals(small.hashCode(), large.hashCode());
    large.put("n", "x");
    assertNotEquals(small, large);
    small.lock();
    HQNhashtable back = Serial.roundTrip(small);
    assertEquals(small, back);
    assertTrue(back.isLocked());
  }
}

/*
 * Checks ClosedHashSet: adding, finding and removing Integers across growth, and iterators,
 * including remove and failure on a stale iterator. It also covers both forms of toArray, the
 * map-like operations that hand back the stored instance, shallow and deep clones, and a
 * serialization round trip.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class ClosedHashSetTest {
  /**
   * Builds the set from..to-1 and asserts that every add reports a new element.
   */
  private static ClosedHashSet<Integer> range(final int from, final int to) {
    ClosedHashSet<Integer> set = new ClosedHashSet<>();
    for (int i = from; i < to; i++) {
      assertTrue(set.add(i));
    }
    return set;
  }

  @Test
  void addContainsRemovePastGrowth() {
    // 0 hashes to 0, stored as 1, beside 1 itself
    ClosedHashSet<Integer> set = range(-50, 50);
    // Adding a present element reports false and leaves the size at 100.
    assertFalse(set.add(3));
    assertEquals(100, set.size());
    assertTrue(set.capacity() > 100);
    assertFalse(set.contains(null));
    assertFalse(set.remove(null));
    // Removes the 50 even numbers from -50 to 48, so the second removal of -50 below must fail.
    for (int i = -50; i < 50; i += 2) {
      assertTrue(set.remove(i));
    }
    assertFalse(set.remove(-50));
    for (int i = -50; i < 50; i++) {
      // For negative odd i, i % 2 is -1, not 1, which is why the test checks != 0.
      assertEquals(i % 2 != 0, set.contains(i), "element " + i);
    }
    assertEquals(50, set.size());
    set.clear();
    assertTrue(set.isEmpty());
    assertFalse(set.contains(1));
  }

  @Test
  void iteratorRemoveVisitsEachOnce() {
    ClosedHashSet<Integer> set = range(0, 200);
    HashSet<Integer> seen = new HashSet<>();
    for (Iterator<Integer> it = set.iterator(); it.hasNext();) {
      Integer next = it.next();
      assertTrue(seen.add(next));
      if (next % 3 != 0) {
        it.remove();
      }
    }
    assertEquals(200, seen.size());
    // The multiples of 3 in 0..199 are 0, 3, ..., 198, which is 67 elements.
    assertEquals(67, set.size());
    for (int i = 0; i < 200; i++) {
      assertEquals(i % 3 == 0, set.contains(i));
    }
    Iterator<Integer> it = set.iterator();
    // remove before any next has no element to remove.
    assertThrows(IllegalStateException.class, it::remove);
    it.next();
    set.add(1000);
    // The add after next makes the iterator stale, so its next call must throw.
    assertThrows(ConcurrentModificationException.class, it::next);
    Iterator<Integer> empty = new ClosedHashSet<Integer>().iterator();
    assertFalse(empty.hasNext());
    assertThrows(NoSuchElementException.class, empty::next);
  }

  @Test
  void toArrayFillsOrTerminates() {
    ClosedHashSet<Integer> set = range(0, 10);
    Object[] plain = set.toArray();
    Arrays.sort(plain);
    assertArrayEquals(new Object[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, plain);
    // A zero-length array is too small, so toArray returns a new array of exactly size 10.
    Integer[] grown = set.toArray(new Integer[0]);
    assertEquals(10, grown.length);
    Integer[] roomy = new Integer[12];
    Arrays.fill(roomy, -1);
    assertSame(roomy, set.toArray(roomy));
    // A roomy array is filled in place, the slot right after the last element is set to null, and
    // later slots keep their -1.
    assertNull(roomy[10]);
    assertEquals(-1, roomy[11]);
  }

  @Test
  void mapOperationsExchangeEqualInstances() {
    ClosedHashSet<String> set = new ClosedHashSet<>();
    String held = new String("key");
    assertSame(held, set.mapPut(held));
    assertSame(held, set.mapGet(new String("key")));
    // Putting an equal but distinct String keeps the first instance and returns it.
    assertSame(held, set.mapPut(new String("key")));
    assertEquals(1, set.size());
    assertNull(set.mapGet(null));
    assertThrows(NullPointerException.class, () -> set.mapPut(null));
    assertSame(held, set.mapRemove(new String("key")));
    assertNull(set.mapRemove("key"));
    assertNull(set.mapGet("key"));
    assertTrue(set.isEmpty());
  }

  @Test
  void clonesAreIndependent() throws Exception {
    ClosedHashSet<Object> set = new ClosedHashSet<>();
    int[] array = {1, 2};
    set.add(array);
    set.add("text");
    ClosedHashSet<Object> shallow = (ClosedHashSet<Object>) set.clone();
    ClosedHashSet<Object> deep = (ClosedHashSet<Object>) set.deepClone(
        new HashMap<>());
    shallow.add("more");
    assertEquals(2, set.size());
    assertTrue(shallow.contains(array));
    // int[] uses identity equality, so the deep copy's new array is not found by the original
    // array, though its contents match.
    assertFalse(deep.contains(array));
    assertTrue(deep.contains("text"));
    int[] copy = (int[]) Arrays.stream(deep.toArray())
        .filter(e -> e instanceof int[]).findFirst().get();
    assertArrayEquals(array, copy);
    deep.remove("text");
    assertTrue(set.contains("text"));
  }

  @Test
  void serializationRoundTrip() throws Exception {
    ClosedHashSet<Integer> set = range(-20, 20);
    set.remove(5);
    ClosedHashSet<Integer> back = Serial.roundTrip(set);
    assertEquals(set, back);
    assertEquals(39, back.size());
    assertTrue(back.add(5));
    assertTrue(back.remove(-20));
  }
}

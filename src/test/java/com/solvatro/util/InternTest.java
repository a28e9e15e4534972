/*
 * Checks Intern, which stores a copy of each value and hands that copy back for later equal
 * values. It uses reflection to read the private "count" field and the non-null slots of "table".
 * The tests check that the cleaner clears entries whose copies were collected, that held copies
 * stay shared while the cleaner runs, and that an unused Intern can itself be collected.
 */
package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class InternTest {
  /** A caller's value, equal by name. */
  static final class Name implements Internable<Name> {
    final String name;
    Reference ref;

    Name(final String name) {
      this.name = name;
    }

    public int internHashCode() {
      return name.hashCode();
    }

    public boolean internEquals(final Name other) {
      return name.equals(other.name);
    }

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    public void setReference(final Reference ref) {
      this.ref = ref;
    }
  }

  /**
   * An array field is counted by its non-null slots, and any other field is read as an Integer.
   */
  private static int field(final Intern<?> intern, final String name)
      throws Exception {
    Field f = Intern.class.getDeclaredField(name);
    f.setAccessible(true);
    Object value = f.get(intern);
    return (value instanceof Object[])
        ? (int) Arrays.stream((Object[]) value).filter(Objects::nonNull).count()
        : (Integer) value;
  }

  @Test
  void equalValuesShareOneCopy() throws Exception {
    Intern<Name> intern = new Intern<>();
    Name mine = new Name("x");
    Name weak = intern.internWeak(mine);
    // The Intern keeps a clone, not the caller's object.
    assertNotSame(mine, weak);
    assertSame(weak, intern.internWeak(new Name("x")));
    assertSame(weak, weak.ref.get());
    Name soft = intern.internSoft(new Name("y"));
    assertSame(soft, intern.internSoft(new Name("y")));
    assertNotSame(weak, intern.internWeak(new Name("z")));
    // A daemon thread named "InternCln" must be running once interning has happened.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> "InternCln".equals(t.getName()) && t.isDaemon()));
    WeakReference<Intern<Name>> dropped = new WeakReference<>(intern);
    intern = null;
    // The Intern must become collectable after the last reference to it is dropped.
    for (int i = 0; i < 500 && null != dropped.get(); i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(dropped.get());
  }

  @Test
  void collectedEntriesAreCleaned() throws Exception {
    Intern<Name> intern = new Intern<>();
    Name[] kept = new Name[10];
    for (int i = 0; i < 200; i++) {
      Name copy = intern.internWeak(new Name("n" + i));
      if (i < kept.length) {
        kept[i] = copy;
      }
    }
    long deadline = System.currentTimeMillis() + 10_000;
    // Allows one entry beyond the ten kept copies, for "trigger". Each pass forces a collection
    // and interns again, for at most ten seconds.
    while (field(intern, "count") > kept.length + 1
        && System.currentTimeMillis() < deadline) {
      System.gc();
      intern.internWeak(new Name("trigger"));
      Thread.sleep(10);
    }
    assertTrue(field(intern, "count") <= kept.length + 1);
    // Every non-null table slot must be counted, and nothing else.
    assertEquals(field(intern, "table"), field(intern, "count"));
    for (int i = 0; i < kept.length; i++) {
      assertSame(kept[i], intern.internWeak(new Name("n" + i)));
    }
  }

  @Test
  void keptCopiesStaySharedWhileCleanerRuns() throws Exception {
    Intern<Name> intern = new Intern<>();
    Name[] kept = new Name[20];
    for (int i = 0; i < kept.length; i++) {
      kept[i] = intern.internWeak(new Name("kept" + i));
    }
    for (int round = 0; round < 20_000; round++) {
      intern.internWeak(new Name("short" + round));
      if (round % 500 == 0) {
        System.gc();
      }
      int i = round % kept.length;
      assertSame(kept[i], intern.internWeak(new Name("kept" + i)),
          "round " + round);
    }
    // Both fields are read while holding the intern's monitor, so neither can change between the
    // two reads.
    synchronized (intern) {
      assertEquals(field(intern, "table"), field(intern, "count"));
    }
  }
}

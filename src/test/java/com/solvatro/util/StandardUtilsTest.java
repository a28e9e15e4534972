package com.solvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class StandardUtilsTest {
  /** Public clone that fails as its class is not Cloneable. */
  public static final class NotCloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  /** Public clone that fails with an unchecked exception. */
  public static final class BrokenClone {
    @Override
    public Object clone() {
      throw new IllegalStateException("broken");
    }
  }

  @Test
  void clonesArraysAndObjects() throws Exception {
    Object[] arrays = {new Object[] {"a"}, new byte[] {1}, new short[] {2},
        new int[] {3}, new long[] {4}, new float[] {5}, new double[] {6},
        new char[] {'7'}, new boolean[] {true}};
    for (Object array : arrays) {
      Object copy = StandardUtils.clone(array);
      assertNotSame(array, copy);
      assertArrayEquals(StandardUtils.convertToObjectArray(array),
          StandardUtils.convertToObjectArray(copy));
    }
    ArrayList<String> list = new ArrayList<>(List.of("x"));
    Object copy = StandardUtils.clone(list);
    assertNotSame(list, copy);
    assertEquals(list, copy);
    assertThrows(CloneNotSupportedException.class,
        () -> StandardUtils.clone(new Object()));
    assertThrows(CloneNotSupportedException.class,
        () -> StandardUtils.clone(new NotCloneable()));
    assertThrows(IllegalStateException.class,
        () -> StandardUtils.clone(new BrokenClone()));
  }

  @Test
  void deepCloneKeepsSharingAndInternables() throws Exception {
    ClosedHashMap<String, Object> map = new ClosedHashMap<>();
    List<String> shared = new ArrayList<>(List.of("a"));
    InternTest.Name name = new InternTest.Name("n");
    boolean[] flags = {true};
    map.put("one", shared);
    map.put("two", shared);
    map.put("name", name);
    map.put("flags", flags);
    map.put("builder", new StringBuilder("b"));
    ClosedHashMap<String, Object> copy =
        (ClosedHashMap<String, Object>) StandardUtils.deepCloneRoot(map);
    assertNotSame(shared, copy.get("one"));
    assertSame(copy.get("one"), copy.get("two"));
    assertSame(name, copy.get("name"));
    assertNotSame(flags, copy.get("flags"));
    assertSame(map.get("builder"), copy.get("builder"));
  }

  @Test
  void quotingHelpers() {
    assertEquals("tag", StandardUtils.unAngleBracket(" <tag> "));
    assertEquals("<tag", StandardUtils.unAngleBracket("<tag"));
    assertEquals("x", StandardUtils.unDoubleQuote(" \"\"x\"\" "));
    assertEquals("'x'", StandardUtils.unDoubleQuote("'x'"));
    assertEquals("x", StandardUtils.unquote(" '\"x\"' "));
    assertEquals(" 'x' ", StandardUtils.unquoteTrimmed(" 'x' "));
    assertEquals("'x\"", StandardUtils.unquote("'x\""));
    assertEquals("\"", StandardUtils.unquote("\""));
  }

  @Test
  void splitArgsHonoursQuotes() {
    assertArrayEquals(new String[] {"cp", "a b", "c d", "e"},
        StandardUtils.splitArgs("cp 'a b' \"c d\" e"));
    assertArrayEquals(new String[] {"it's", "say \"hi\""},
        StandardUtils.splitArgs(" \"it's\"\t'say \"hi\"'\n"));
    assertArrayEquals(StandardUtils.NO_STRINGS, StandardUtils.splitArgs("  "));
    String[] many = StandardUtils.splitArgs("1 2 3 4 5 6 7 8 9 10 11 12");
    assertEquals(12, many.length);
    assertEquals("12", many[11]);
  }

  @Test
  void unicodeEscapesRoundTrip() {
    String text = "caf\u00e9 \u20ac <x>\\";
    String escaped = StandardUtils.addUnicodeEscapes(text);
    assertEquals("caf\\u00e9 \\u20ac \\u003cx\\u003e\\u005c", escaped);
    assertEquals(text, StandardUtils.applyUnicodeEscapes(escaped));
    assertSame("plain", StandardUtils.addUnicodeEscapes("plain"));
    assertSame("plain", StandardUtils.applyUnicodeEscapes("plain"));
    assertEquals("\\u12", StandardUtils.applyUnicodeEscapes("\\u12"));
  }

  @Test
  void checkHelpers() {
    assertTrue(StandardUtils.checkCollection(List.of("a", "b"), String.class));
    assertFalse(StandardUtils.checkCollection(List.of("a", 1), String.class));
    assertFalse(StandardUtils.checkCollection(null, String.class));
    assertTrue(StandardUtils.checkArrayUnique(new Object[] {"a", "b"}));
    assertFalse(StandardUtils.checkArrayUnique(new Object[] {"a", "a"}));
    assertFalse(StandardUtils.checkArrayUnique(null));
    assertFalse(StandardUtils.checkCollectionUnique(Arrays.asList(1, 2, 1)));
    assertTrue(StandardUtils.ALWAYS.evaluate(null));
    assertFalse(StandardUtils.NEVER.evaluate("x"));
    assertEquals(2 + (int) (10 / 0.75F), StandardUtils.capacityFor(10));
    assertEquals(12, StandardUtils.capacityFor(5, 0.5F));
  }

  @Test
  void loadClassFallsBackWithoutContextLoader() throws Exception {
    assertSame(ArrayList.class, StandardUtils.loadClass("java.util.ArrayList"));
    assertThrows(ClassNotFoundException.class,
        () -> StandardUtils.loadClass("no.such.Type"));
    AtomicReference<Object> found = new AtomicReference<>();
    Thread bare = new Thread(() -> {
      try {
        found.set(StandardUtils.loadClass(getClass().getName()));
      } catch (Throwable t) {
        found.set(t);
      }
    });
    bare.setContextClassLoader(null);
    bare.start();
    bare.join();
    assertSame(getClass(), found.get());
  }

  @Test
  void extractCheckedOrThrow() {
    Exception checked = new java.io.IOException("io");
    assertSame(checked, StandardUtils.extractCheckedOrThrow(
        new InvocationTargetException(checked)));
    RuntimeException unchecked = new IllegalArgumentException();
    assertSame(unchecked, assertThrows(RuntimeException.class,
        () -> StandardUtils.extractCheckedOrThrow(
            new InvocationTargetException(unchecked))));
    Error oom = new OutOfMemoryError("test");
    assertSame(oom, assertThrows(OutOfMemoryError.class,
        () -> StandardUtils.extractCheckedOrThrow(
            new InvocationTargetException(oom))));
  }

  @Test
  void convertToObjectArray() {
    Object[] objects = {"a"};
    assertSame(objects, StandardUtils.convertToObjectArray(objects));
    Object[] arrays = {new boolean[] {true}, new byte[] {1}, new char[] {'c'},
        new double[] {1.5}, new float[] {2.5f}, new int[] {3}, new long[] {4},
        new short[] {5}};
    Class[] boxes = {Boolean.class, Byte.class, Character.class, Double.class,
        Float.class, Integer.class, Long.class, Short.class};
    for (int i = 0; i < arrays.length; i++) {
      Object[] boxed = StandardUtils.convertToObjectArray(arrays[i]);
      assertEquals(boxes[i], boxed.getClass().getComponentType());
      assertEquals(Array.get(arrays[i], 0), boxed[0]);
    }
    assertThrows(IllegalArgumentException.class,
        () -> StandardUtils.convertToObjectArray("not an array"));
  }
}

package com.solvatro.util;

import com.solvatro.HQNlogger;
import com.solvatro.lang.NoMemoryHandler;
import com.solvatro.lang.Predicate;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple utilities that should be part of the base class library.
 * <p>
 * Java has no free functions so everything must live as static methods of some
 * class. If we need a method that doesn't have a semantically sensible home,
 * its home is here.
 */
public final class StandardUtils {
  private StandardUtils() {
  }

  public static final String[] NO_STRINGS = new String[0];
  public static final Class[] NO_CLASSES = new Class[0];

  /**
   * {@link Predicate} that always succeeds.
   */
  public static final Predicate ALWAYS = new Predicate() {
    @Override
    public boolean evaluate(final Object obj) {
      return true;
    }
  };

  /**
   * {@link Predicate} that never succeeds.
   */
  public static final Predicate NEVER = new Predicate() {
    @Override
    public boolean evaluate(final Object obj) {
      return false;
    }
  };

  public static final Object[] NO_OBJECTS = new Object[0];

  /** Clones any object with a public clone method; shallow clones arrays */
  public static Object clone(final Object toClone)
      throws CloneNotSupportedException {
    if (toClone instanceof Object[]) {
      return ((Object[]) toClone).clone();
    }
    if (toClone instanceof byte[]) {
      return ((byte[]) toClone).clone();
    }
    if (toClone instanceof short[]) {
      return ((short[]) toClone).clone();
    }
    if (toClone instanceof int[]) {
      return ((int[]) toClone).clone();
    }
    if (toClone instanceof long[]) {
      return ((long[]) toClone).clone();
    }
    if (toClone instanceof float[]) {
      return ((float[]) toClone).clone();
    }
    if (toClone instanceof double[]) {
      return ((double[]) toClone).clone();
    }
    if (toClone instanceof char[]) {
      return ((char[]) toClone).clone();
    }
    if (toClone instanceof boolean[]) {
      return ((boolean[]) toClone).clone();
    }

    Class cls = toClone.getClass();
    try {
      return cls.getMethod("clone", NO_CLASSES).invoke(toClone,
          NO_OBJECTS);
    } catch (NoSuchMethodException e) {
      CloneNotSupportedException cnse = new CloneNotSupportedException();
      cnse.initCause(e);
      throw cnse;
    } catch (IllegalAccessException e) {
      CloneNotSupportedException cnse = new CloneNotSupportedException();
      cnse.initCause(e);
      throw cnse;
    } catch (IllegalArgumentException e) {
      // BUG - shouldn't happen
      throw HQNlogger.logFailError(StandardUtils.class
          .getName(), 1, e);
    } catch (InvocationTargetException e) {
      Exception ee = extractCheckedOrThrow(e);
      if (ee instanceof CloneNotSupportedException) {
        throw (CloneNotSupportedException) ee;
      }
      // BUG - shouldn't happen
      throw HQNlogger.logFailError(StandardUtils.class
          .getName(), 1, ee);
    }
  }

  public static Object deepClone(final Object toClone, final Map cloneMap)
      throws CloneNotSupportedException {
    DeepCloneKey key = new DeepCloneKey(toClone);
    Object clone = cloneMap.get(key);
    if (null != clone) {
      return clone;
    }

    if (toClone instanceof Internable) {
      clone = toClone;
    } else if (toClone instanceof DeepCloneable) {
      clone = ((DeepCloneable) toClone).deepClone(cloneMap);
    } else {
      try {
        clone = StandardUtils.clone(toClone);
      } catch (CloneNotSupportedException cloneNot) {
        clone = toClone;
      }
    }
    cloneMap.put(key, clone);
    return clone;
  }

  // Use this only as a key in deepClone method
  private static final class DeepCloneKey {
    final Object _obj;

    DeepCloneKey(Object obj) {
      _obj = obj;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(_obj);
    }

    @Override
    public boolean equals(final Object that) {
      return (that instanceof DeepCloneKey)
          && (((DeepCloneKey) that)._obj == this._obj);
    }
  } // class DeepCloneKey

  /**
   * Deep clones an object that implements deep cloning, starting with an
   * empty clone map.
   */
  public static Object deepCloneRoot(final DeepCloneable root)
      throws CloneNotSupportedException {
    final ClosedHashMap cloneMap = new ClosedHashMap();
    return root.deepClone(cloneMap);
  }

  /** Removes leading and trailing angle brackets from string. */
  public static String unAngleBracket(final String input) {
    String unAngled = input.trim();
    int len = unAngled.length();
    if (1 < len) {
      if ('<' == unAngled.charAt(0)
          && '>' == unAngled.charAt(len - 1)) {
        unAngled = unAngled.substring(1, len - 1);
      }
    }
    return unAngled;
  }

  private static final char[] DOUBLE_QUOTES = { '"' };
  private static final char[] ALL_QUOTES = { '"', '\'' };

  /** Removes pairs of double quotes from around string. */
  public static String unDoubleQuote(final String input) {
    return unquoteTrimmed(input.trim(), DOUBLE_QUOTES);
  }

  /** Removes pairs of single or double quotes from around string. */
  public static String unquote(final String input) {
    return unquoteTrimmed(input.trim(), ALL_QUOTES);
  }

  /** Removes pairs of single or double quotes from around string. */
  public static String unquoteTrimmed(final String input) {
    return unquoteTrimmed(input, ALL_QUOTES);
  }

  /**
   * Removes matching pairs of the given quote characters from around an
   * already trimmed string.
   * @param trimmedAll possibly (un)quoted
   * @param quoteTypes quote characters to remove
   * @return de-quoted input
   */
  public static String unquoteTrimmed(final String trimmedAll,
                                      final char[] quoteTypes) {
    StringBuilder buff = new StringBuilder(trimmedAll);
    return unquoteTrimmed(buff, quoteTypes) ? buff.toString()
                                            : trimmedAll;
  }

  /**
   * Removes matching pairs of the given quote characters from around the
   * buffer contents.
   * <p>Handles multiple successive pairs of quotes.
   * @param buff
   * @param quoteTypes
   * @return whether buff was modified
   */
  public static boolean unquoteTrimmed(final StringBuilder buff,
                                       final char[] quoteTypes) {
    int last = buff.length() - 1;
    if (1 > last) {
      return false;
    }
    char quoteMark = buff.charAt(0);
    if (buff.charAt(last) == quoteMark) {
      for (char guess : quoteTypes) {
        if (quoteMark == guess) {
          buff
              .deleteCharAt(last)
              .deleteCharAt(0);
          unquoteTrimmed(buff, quoteTypes);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Splits a string into whitespace-separated arguments, honouring single
   * and double quotes.
   */
  public static String[] splitArgs(final String source) {
    List args = new CircularArrayList();
    boolean inSingleQuotes = false;
    boolean inDoubleQuotes = false;
    StringBuilder buff = new StringBuilder();
    for (char c : source.toCharArray()) {
      switch (c) {
        case ' ':
        case '\t':
        case '\n':
          if (inSingleQuotes || inDoubleQuotes) {
            buff.append(c);
          } else if (0 < buff.length()) {
            args.add(buff.toString());
            buff.setLength(0);
          }
          break;
        case '\'':
          if (!inDoubleQuotes) {
            inSingleQuotes = !inSingleQuotes;
          } else {
            buff.append(c);
          }
          break;
        case '"':
          if (!inSingleQuotes) {
            inDoubleQuotes = !inDoubleQuotes;
          } else {
            buff.append(c);
          }
          break;
        default:
          buff.append(c);
      }
    }
    if (0 < buff.length()) {
      args.add(buff.toString());
    }
    return (String[]) args.toArray(NO_STRINGS);
  }

  /** Replaces escapes of the form \u0000 by the characters they denote. */
  public static String applyUnicodeEscapes(final String input) {
    String tok = "\\\\u[0-9a-fA-F]{4}";
    Matcher matcher = Pattern.compile(tok).matcher(input);
    int start = 0;
    StringBuilder buff = null;
    while (matcher.find(start)) {
      if (null == buff) {
        buff = new StringBuilder(input.length());
      }
      buff.append(input.substring(start, matcher.start()));
      buff.append((char) Integer.parseInt(matcher.group().substring(2), 16));
      start = matcher.end();
    }
    if (null == buff) {
      return input;
    }
    buff.append(input.substring(start));
    return buff.toString();
  }

  /**
   * Applies a transformation on a {@link String} to replace any characters
   * not in {@link #DEF_OK_CHARS} by escapes of the form \u0000.
   */
  public static String addUnicodeEscapes(final String input) {
    return addUnicodeEscapes(input, DEF_OK_CHARS);
  }

  protected static final float DEF_LOAD_FACTOR = 0.75F;

  private static final String DEF_OK_CHARS =
      "abcdefghijklmnopqrstuvwxyz"
          + " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
          + " 0123456789 ()[]{} .,;:!? +-*=/^ $_|%";

  /**
   * @see #applyUnicodeEscapes(String)
   * @param qualifier
   *          characters not listed presumed unicode-escapable
   */
  public static String addUnicodeEscapes(final String input,
                                         final String qualifier) {
    StringBuilder buff = null;
    Formatter formatter = null;
    for (int i = 0, last = input.length(); i < last; ++i) {
      char c = input.charAt(i);
      if (0 <= qualifier.indexOf(c)) {
        if (null != buff) {
          buff.append(c);
        }
      } else {
        if (null == buff) {
          buff = new StringBuilder(input.substring(0, i));
          formatter = new Formatter(buff);
        }
        formatter.format("\\u%04x", Integer.valueOf(c));
      }
    }
    return (null == buff) ? input : buff.toString();
  }

  /**
   * Determines whether a collection contains only objects of type clazz.
   * 
   * @param coll
   *          the collection to check
   * @param type
   *          the required type
   * @return true if the collection is not null and all elements are instances
   *         of the type
   */
  public static boolean checkCollection(final Collection coll,
                                        final Class type) {
    if (null == coll) {
      return false;
    }

    for (Object element : coll) {
      if (!type.isInstance(element)) {
        return false;
      }
    }
    return true;
  }

  public static boolean checkArrayUnique(final Object[] coll) {
    if (null == coll) {
      return false;
    }

    return checkCollectionUnique(Arrays.asList(coll));
  }

  public static boolean checkCollectionUnique(final Collection coll) {
    if (null == coll) {
      return false;
    }
    Set check = new ClosedHashSet();
    check.addAll(coll);
    return (coll.size() == check.size());
  }

  /** Finds the thread named "main" in the root thread group. */
  private static Thread findMainThread() {
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    while (null != group.getParent()) {
      group = group.getParent();
    }
    int capacity = group.activeCount();
    Thread[] threads = null;
    int found = 0;
    do {
      threads = new Thread[capacity];
      found = group.enumerate(threads);
    } while (capacity++ <= found);
    for (int i = 0; i < found; ++i) {
      if ("main".equals(threads[i].getName())) {
        return threads[i];
      }
    }
    throw HQNlogger.logFailError(StandardUtils.class
        .getName(), 1,
        "Failed to find main thread");
  }

  /**
   * Returns the current thread's context class loader, falling back to that
   * of the main thread and then to the system class loader.
   */
  public static ClassLoader getClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (null == loader) {
      loader = findMainThread().getContextClassLoader();
    }
    if (null == loader) {
      loader = ClassLoader.getSystemClassLoader();
    }
    return loader;
  }

  public static Class loadClass(final String cname)
      throws ClassNotFoundException {
    return getClassLoader().loadClass(cname);
  }

  /**
   * Rethrows the target of an {@link InvocationTargetException} if it is
   * unchecked, otherwise returns it as a checked exception.
   */
  public static Exception extractCheckedOrThrow(
      final InvocationTargetException ite) throws RuntimeException,
      Error {
    Throwable target = ite.getTargetException();

    if (target instanceof OutOfMemoryError) {
      NoMemoryHandler.run();
    }

    if (target instanceof Error) {
      throw (Error) target;
    }
    if (target instanceof RuntimeException) {
      throw (RuntimeException) target;
    }

    return (Exception) target;
  }

  /**
   * Determines recommended initial capacity for a {@link HashMap} or
   * {@link HashSet} using {@link #DEF_LOAD_FACTOR}.
   * 
   * @param nMaxPairs
   *          - maximum number of keys
   */
  public static int capacityFor(final int nMaxPairs) {
    return capacityFor(nMaxPairs, DEF_LOAD_FACTOR);
  }

  /**
   * Determines recommended initial capacity of a {@link HashMap} or
   * {@link HashSet} with nKeys at a particular loadFactor.
   */
  public static int capacityFor(final int nKeys, final float loadFactor) {
    return 2 + (int) (nKeys / loadFactor);
  }

  /**
   * Converts any array to Object[]. If the argument is already an Object[] it
   * is returned without creating a new copy.
   * 
   * @param array
   *          - any primitive or object array
   * @return object array
   * @throws IllegalArgumentException
   */
  public static Object[] convertToObjectArray(final Object array)
      throws IllegalArgumentException {
    if (array instanceof Object[]) {
      return (Object[]) array;
    }

    Class arrCls = array.getClass();
    Class componentType = arrCls.getComponentType();
    if (null == componentType) {
      throw new IllegalArgumentException("Not an array: " + array);
    }
    Class wrapperType;
    if (componentType.equals(Boolean.TYPE)) {
      wrapperType = Boolean.class;
    } else if (componentType.equals(Byte.TYPE)) {
      wrapperType = Byte.class;
    } else if (componentType.equals(Character.TYPE)) {
      wrapperType = Character.class;
    } else if (componentType.equals(Double.TYPE)) {
      wrapperType = Double.class;
    } else if (componentType.equals(Float.TYPE)) {
      wrapperType = Float.class;
    } else if (componentType.equals(Integer.TYPE)) {
      wrapperType = Integer.class;
    } else if (componentType.equals(Long.TYPE)) {
      wrapperType = Long.class;
    } else if (componentType.equals(Short.TYPE)) {
      wrapperType = Short.class;
    } else {
      throw HQNlogger.logFailError(StandardUtils.class
          .getName(), 1,
          "Unhandled primitive: " + componentType);
    }
    int arrlen = Array.getLength(array);
    Object[] oarr = (Object[]) Array.newInstance(wrapperType, arrlen);
    for (int i = 0; i < arrlen; ++i) {
      oarr[i] = Array.get(array, i);
    }
    return oarr;
  }
}

package com.solvatro.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the occupied slots of an {@link HQNhashtable} in slot order, giving
 * the keys (selector 0), the values (1) or each key followed by its value (2).
 */
final class HQNhashtableEnumerator implements Enumeration {
  private final Object[] keyTable;
  private final Object[] valueTable;
  private final int selector;
  /** Occupied slot to give next, or keyTable.length at the end. */
  private int index = -1;
  /** With selector 2: the key of index was given and its value comes next. */
  private boolean valueNext;

  HQNhashtableEnumerator(final Object[] keyTable, final Object[] valueTable,
                         final int selector) {
    this.keyTable = keyTable;
    this.valueTable = valueTable;
    this.selector = selector;
    advance();
  }

  private void advance() {
    do {
      ++index;
    } while (index < keyTable.length && null == keyTable[index]);
  }

  public boolean hasMoreElements() {
    return valueNext || index < keyTable.length;
  }

  public Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    int slot = index;
    if (2 == selector && !valueNext) {
      valueNext = true;
      return keyTable[slot];
    }
    valueNext = false;
    advance();
    return (0 == selector) ? keyTable[slot] : valueTable[slot];
  }
}

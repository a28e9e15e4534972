package com.solvatro.util;

import java.util.AbstractList;

/**
 * A list over a circular array that takes new elements at either end; the
 * array doubles when full.
 *
 * @param <E>
 *            element type
 */
public class CircularArrayList<E> extends AbstractList<E> {
  private Object[] elements = new Object[8];
  /** Slot of the first element */
  private int head;
  private int size;

  @Override
  public E get(final int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
          + size);
    }
    return (E) elements[(head + index) % elements.length];
  }

  @Override
  public int size() {
    return size;
  }

  /**
   * Adds element at the front (index 0) or the end (index size).
   * @throws IndexOutOfBoundsException for any other index
   */
  @Override
  public void add(final int index, final E element) {
    if (index != 0 && index != size) {
      throw new IndexOutOfBoundsException("Not an end: " + index + ", Size: "
          + size);
    }
    if (size == elements.length) {
      Object[] bigger = new Object[2 * size];
      for (int i = 0; i < size; ++i) {
        bigger[i] = elements[(head + i) % size];
      }
      elements = bigger;
      head = 0;
    }
    int len = elements.length;
    if (0 == index) {
      head = (head + len - 1) % len;
      elements[head] = element;
    } else {
      elements[(head + size) % len] = element;
    }
    ++size;
    ++modCount;
  }
}

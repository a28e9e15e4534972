package com.solvatro.util;

import java.lang.ref.Reference;

/**
 * A value that an {@link Intern} can share.
 *
 * @param <E>
 *            the implementing type
 */
public interface Internable<E> extends Cloneable {
  /** Hash code consistent with {@link #internEquals}. */
  int internHashCode();

  /** Whether this value and other may share one interned copy. */
  boolean internEquals(E other);

  /** Copy that the Intern stores in place of the caller's object. */
  Object clone() throws CloneNotSupportedException;

  /** Receives the reference through which the Intern holds this copy. */
  void setReference(Reference ref);
}

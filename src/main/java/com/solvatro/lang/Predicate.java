package com.solvatro.lang;

/**
 * A test on an object.
 */
public interface Predicate {
  /** @return whether obj passes the test */
  boolean evaluate(Object obj);
}

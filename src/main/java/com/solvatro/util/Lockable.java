package com.solvatro.util;

/**
 * An object that can be frozen, after which it refuses every change.
 */
public interface Lockable {
  /** Freezes the object. */
  void lock();

  /** Whether {@link #lock} has been called. */
  boolean isLocked();
}

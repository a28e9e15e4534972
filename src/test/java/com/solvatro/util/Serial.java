/*
 * Copies an object by writing it to an in-memory buffer with Java serialization and reading a new
 * instance back, so tests can check that state survives serialization.
 */
package com.solvatro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Serializes an object and reads it back, for the round-trip tests. */
final class Serial {
  private Serial() {
  }

  static <T> T roundTrip(final T obj) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream flushes its buffered bytes, so the read below must come after this block
    // ends.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(obj);
    }
    try (ObjectInputStream in = new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray()))) {
      // The cast is not checked at runtime, so a wrong T fails only where the caller uses the
      // result.
      return (T) in.readObject();
    }
  }
}

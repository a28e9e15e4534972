package com.solvatro.lang;

import java.util.logging.Logger;

/**
 * Frees an emergency reserve of memory once memory has run out, so that what
 * follows has some to work with.
 */
public final class NoMemoryHandler {
  private static byte[] reserve = new byte[64 * 1024];

  private NoMemoryHandler() {
  }

  /** Releases the reserve and logs at SEVERE that memory ran out. */
  public static synchronized void run() {
    reserve = null;
    Logger.getLogger(NoMemoryHandler.class.getName()).severe(
        "Out of memory: emergency reserve released");
  }
}

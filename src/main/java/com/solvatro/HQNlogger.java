package com.solvatro;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs failures that the library does not expect and builds the throwable
 * that the caller then throws.
 */
public final class HQNlogger {
  private HQNlogger() {
  }

  /**
   * Logs an unexpected failure at SEVERE.
   * @return an unchecked Error carrying the failure, for the caller to throw
   */
  public static Error logFailError(final String className, final int code,
                                   final Throwable cause) {
    return new Error(log(className, code, String.valueOf(cause), cause),
        cause);
  }

  /**
   * Logs an unexpected failure at SEVERE.
   * @return an unchecked Error carrying the message, for the caller to throw
   */
  public static Error logFailError(final String className, final int code,
                                   final String message) {
    return new Error(log(className, code, message, null));
  }

  /**
   * Logs a failure at SEVERE.
   * @param exceptionClass class with a (String) constructor
   * @return a new exceptionClass holding message, for the caller to throw
   */
  public static Object logFailException(final String className,
                                        final int code, final String message,
                                        final Class exceptionClass) {
    log(className, code, message, null);
    try {
      return exceptionClass.getConstructor(String.class).newInstance(message);
    } catch (NoSuchMethodException | InstantiationException
        | IllegalAccessException | InvocationTargetException e) {
      throw logFailError(className, code, e);
    }
  }

  private static String log(final String className, final int code,
                            final String message, final Throwable cause) {
    String text = "Failure " + code + " in " + className + ": " + message;
    Logger.getLogger(className).log(Level.SEVERE, text, cause);
    return text;
  }
}

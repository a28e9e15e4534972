package com.solvatro.util;

import java.util.Map;

/**
 * An object that can copy itself together with the objects it holds.
 */
public interface DeepCloneable extends Cloneable {
  /**
   * Copies this object and, through {@link StandardUtils#deepClone}, what it
   * holds.
   * @param cloneMap copies made so far, so that a shared object is copied
   *          once and stays shared
   * @return the copy
   */
  Object deepClone(Map cloneMap) throws CloneNotSupportedException;
}

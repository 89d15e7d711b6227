package com.instacart.library.truetime;

/**
 * Implementations persist long values under string keys.
 */
public interface CacheInterface {

  void put(String key, long value);

  /**
   * Returns defaultValue when nothing is stored under key.
   */
  long get(String key, long defaultValue);

  void clear();
}

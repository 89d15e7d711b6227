package com.instacart.library.truetime;

/**
 * Members a, b and a() are named as they stand; implementations persist long values under string
 * keys.
 */
public interface CacheInterface {

  void a(String key, long value);

  /**
   * Returns defaultValue when nothing is stored under key.
   */
  long b(String key, long defaultValue);

  void a();
}

package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores longs in one private SharedPreferences file; writes use apply(), so they reach disk
 * asynchronously.
 */
class SharedPreferenceCacheImpl implements CacheInterface {

  private SharedPreferences a;

  public SharedPreferenceCacheImpl(Context context) {
    a =
        context.getSharedPreferences("com.instacart.library.truetime.shared_preferences", Context.MODE_PRIVATE);
  }

  @Override public void a(String key, long value) {
    a.edit().putLong(key, value).apply();
  }

  @Override public long b(String key, long defValue) {
    return a.getLong(key, defValue);
  }

  /**
   * Removes only these three keys; any other key written through a(key, value) survives a clear.
   */
  @Override public void a() {
    a("com.instacart.library.truetime.cached_boot_time");
    a("com.instacart.library.truetime.cached_device_uptime");
    a("com.instacart.library.truetime.cached_sntp_time");
  }

  /**
   * Each removal is its own edit and apply, so the three removals are not one atomic commit.
   */
  private void a(String key) {
    a.edit().remove(key).apply();
  }
}

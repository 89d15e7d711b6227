/*
 * Keeps the cache's long values in one private SharedPreferences file opened at construction, and
 * reads and writes straight through it.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferenceCacheImpl implements CacheInterface {

  private SharedPreferences sharedPreferences;

  public SharedPreferenceCacheImpl(Context context) {
    sharedPreferences =
        context.getSharedPreferences("com.instacart.library.truetime.shared_preferences", Context.MODE_PRIVATE);
  }

  @Override public void put(String key, long value) {
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // get right after put already sees the new value.
    sharedPreferences.edit().putLong(key, value).apply();
  }

  @Override public long get(String key, long defValue) {
    return sharedPreferences.getLong(key, defValue);
  }

  /**
   * Removes only these three keys; any other key written through put(key, value) survives a clear.
   */
  @Override public void clear() {
    remove("com.instacart.library.truetime.cached_boot_time");
    remove("com.instacart.library.truetime.cached_device_uptime");
    remove("com.instacart.library.truetime.cached_sntp_time");
  }

  private void remove(String key) {
    // Each key gets its own editor and its own apply.
    sharedPreferences.edit().remove(key).apply();
  }
}

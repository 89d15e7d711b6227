/*
 * Wraps one private SharedPreferences file that is opened from the application context on the
 * first init with a non-null context. Until then every setter does nothing and every getter
 * answers its default, so calls made before init are lost rather than failing. Writes go through
 * apply, while reset uses commit. Each getter has its own default: absent flags for account and
 * recording read as true, and missing numbers read as 0, 2 or -1 as noted.
 */
package userx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;

/**
 * The SDK's one settings store: the key, the per-install device id, the console configuration
 * and the block period. Every getter answers its default until init has been given a context.
 */
public class Preferences {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Only the first non-null context counts, so later calls cannot swap the store; the
        // application context keeps it from being tied to an activity.
        if (preferences == null && context != null) {
            preferences = context.getApplicationContext().getSharedPreferences("pro.userx.preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Each put opens its own editor; apply updates the in-memory values at once and writes to disk
     * in the background.
     */
    private static void putString(String key, String value) {
        if (preferences != null) preferences.edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        if (preferences != null) preferences.edit().putBoolean(key, value).apply();
    }

    private static void putLong(String key, long value) {
        if (preferences != null) preferences.edit().putLong(key, value).apply();
    }

    private static String getString(String key, String defaultValue) {
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    private static long getLong(String key, long defaultValue) {
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    /**
     * Wipes every stored value; the device id is made anew on its next read.
     */
    public static void reset() {
        // commit blocks until the file is written, unlike the puts.
        if (preferences != null) preferences.edit().clear().commit();
    }

    public static void setApiKey(String apiKey) {
        putString("api_key", apiKey);
    }

    public static String getApiKey() {
        return getString("api_key", null);
    }

    /**
     * Made once per install and kept; sent as the session's external device id.
     */
    public static synchronized String getDeviceId() {
        // Synchronized so that two first reads on different threads cannot both see null and store
        // different ids. Before init nothing is stored, so each call makes a fresh id.
        String deviceId = getString("device_id", null);
        if (deviceId == null) {
            deviceId = DeviceUtils.generateUuid();
            putString("device_id", deviceId);
        }
        return deviceId;
    }

    public static void setAccountActive(boolean active) {
        putBoolean("account_active", active);
    }

    public static boolean isAccountActive() {
        // A fresh install with nothing stored counts as active.
        return getBoolean("account_active", true);
    }

    public static void setAllowRecordSession(boolean allowed) {
        putBoolean("allow_record_session", allowed);
    }

    public static boolean isAllowRecordSession() {
        return getBoolean("allow_record_session", true);
    }

    public static void setAutoRecordingEnabled(boolean enabled) {
        putBoolean("auto_recording", enabled);
    }

    public static boolean isAutoRecordingEnabled() {
        return getBoolean("auto_recording", true);
    }

    public static void setManualRecordingEnabled(boolean enabled) {
        putBoolean("manual_recording", enabled);
    }

    public static boolean isManualRecordingEnabled() {
        return getBoolean("manual_recording", false);
    }

    /**
     * Frames per second; RedrawWorker divides by it, so it is never 0.
     */
    public static void setFps(int fps) {
        // Stored as a long, and read back as a long with a default of 2.
        putLong("fps", fps);
    }

    public static long getFps() {
        return getLong("fps", 2);
    }

    public static void setSendingMethod(SendingMethod sendingMethod) {
        // A null name is passed to putString, and SharedPreferences removes the key for a null
        // value, so the next read answers ANY.
        putString("sending_method", sendingMethod == null ? null : sendingMethod.name());
    }

    public static SendingMethod getSendingMethod() {
        String name = getString("sending_method", null);
        // Names are only ever written through name(), so valueOf gets back a constant it knows.
        return name == null ? SendingMethod.ANY : SendingMethod.valueOf(name);
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        putBoolean("debug", enabled);
    }

    public static boolean isDebugLoggingEnabled() {
        return getBoolean("debug", false);
    }

    public static void setScreensCompareDisabled(boolean disabled) {
        putBoolean("screens_compare_disabled", disabled);
    }

    public static boolean isScreensCompareDisabled() {
        return getBoolean("screens_compare_disabled", false);
    }

    public static void setNeedToUploadAppIcon(boolean need) {
        putBoolean("upload_app_icon", need);
    }

    public static boolean isNeedToUploadAppIcon() {
        return getBoolean("upload_app_icon", false);
    }

    public static void setInactiveMillis(long millis) {
        putLong("inactive_millis", millis);
    }

    public static long getInactiveMillis() {
        // Length of the block period, paired with the time it began in the setter below.
        return getLong("inactive_millis", 0);
    }

    public static void setInactiveSinceMillis(long millis) {
        putLong("inactive_since_millis", millis);
    }

    public static long getInactiveSinceMillis() {
        return getLong("inactive_since_millis", 0);
    }

    public static void setAppVersionCode(long versionCode) {
        putLong("app_version_code", versionCode);
    }

    public static long getAppVersionCode() {
        // -1 means no version code has been stored.
        return getLong("app_version_code", -1);
    }

    public static void setLastSyncTime(long millis) {
        putLong("last_sync_time", millis);
    }

    public static long getLastSyncTime() {
        return getLong("last_sync_time", 0);
    }

    public static void setMaxSessionIdleMillis(long millis) {
        putLong("max_session_idle_millis", millis);
    }

    public static void setCrashlyticsEnabled(boolean enabled) {
        putBoolean("crashlytics", enabled);
    }

    public static void setGoogleAnalyticsEnabled(boolean enabled) {
        putBoolean("google_analytics", enabled);
    }

    public static void setVideoQuality(float videoQuality) {
        // No float helper exists, so the editor is used directly, with the same no-op before init.
        if (preferences != null) preferences.edit().putFloat("video_quality", videoQuality).apply();
    }

    public static void setMaxCacheBytes(long maxCacheBytes) {
        putLong("max_cache_bytes", maxCacheBytes);
    }

    /**
     * Each id is kept under its own key; never null, empty when none was set.
     */
    public static HashMap<ThirdPartyId, String> getThirdPartyIds() {
        HashMap<ThirdPartyId, String> ids = new HashMap<>();
        for (ThirdPartyId id : ThirdPartyId.values()) {
            // Each constant has its own key, made from a fixed prefix and the constant's name.
            String value = getString("third_party_id_" + id.name(), null);
            if (value != null) {
                ids.put(id, value);
            }
        }
        return ids;
    }

    public static void saveThirdPartyIds(HashMap<ThirdPartyId, String> ids) {
        for (ThirdPartyId id : ThirdPartyId.values()) {
            // Ids absent from the map give null, which removes their key, so saving drops every id
            // not passed in.
            putString("third_party_id_" + id.name(), ids.get(id));
        }
    }
}

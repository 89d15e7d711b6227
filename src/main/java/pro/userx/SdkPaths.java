/*
 * Builds the SDK's server URLs and its on-device cache paths. The URL methods read the system
 * property userx.console.url and fall back to fixed hosts; the regional host takes a subdomain
 * taken from the key. The directory paths use the Context held by the singleton, so getInstance
 * must run before any directory method.
 */
package pro.userx;

import android.content.Context;
import android.util.Base64;

import userx.Logger;

public class SdkPaths {

    private static SdkPaths instance;
    private Context context;

    /**
     * Creates the singleton lazily. Later calls return it and ignore their context argument.
     */
    public static SdkPaths getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPaths(context);
        }
        return instance;
    }

    public SdkPaths(Context context) {
        this.context = context;
    }

    public static String getConsoleUrl() {
        // When userx.console.url is set, it overrides all three URL methods alike, so the backup
        // and regional calls return the same value as this one.
        return System.getProperty("userx.console.url", "https://dashboard.analytics.example/");
    }

    public static String getBackupConsoleUrl() {
        return System.getProperty("userx.console.url", "https://mirror.dashboard.analytics.example/");
    }

    public static String getRegionalConsoleUrl(String key) {
        return System.getProperty("userx.console.url", "https://" + decodeSubdomain(key) + "dashboard.analytics.example/");
    }

    // Keys longer than 36 chars carry a Base64 host prefix after position 37
    private static String decodeSubdomain(String key){
        String prefix = "";
        // Keys of 36 characters or fewer yield an empty prefix. For a 40-character key, indexes 37
        // to 39 go to Base64 and index 36 is skipped. A failed UTF-8 conversion is logged and also
        // leaves the prefix empty.
        if (key.length() > 36) {
            byte[] data = Base64.decode(key.substring(37), Base64.DEFAULT);
            try {
                prefix = new String(data, "UTF-8") + ".";
            } catch (Exception e) {
                Logger.error(">>base64", e);
            }
        }
        return prefix;
    }

    public static String getCacheDirectory() {
        // This dereferences instance, so calling it before getInstance throws
        // NullPointerException.
        return instance.context.getCacheDir().getAbsolutePath() + "/UserX";
    }

    public static String getScreenshotsDirectory() {
        return getCacheDirectory() + "/Screenshots";
    }

    public static String getSessionsDirectory() {
        return getCacheDirectory() + "/Sessions";
    }
}

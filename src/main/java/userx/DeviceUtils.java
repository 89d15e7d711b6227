/*
 * Static helpers that read device and app state: screen orientation and size, the ANDROID_ID, app
 * version name and code, a root heuristic, SHA-1 hex digests, the foreground Activity, Wi-Fi
 * status and private field values. The class holds no state, and each method works alone except
 * for four pairs: isRooted uses canExecute, sha1Hex uses toHex, getCurrentActivity uses
 * findCurrentActivity, and getFieldValue and readField both use findField. Most lookups that can
 * fail return a fallback value (PORTRAIT, "1.0", 1, false or null) instead of throwing.
 */
package userx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;
import java.util.UUID;

import pro.userx.server.model.request.ScreenOrientation;

public class DeviceUtils {

    public static ScreenOrientation getScreenOrientation(Context context) {

        // A null context yields PORTRAIT instead of throwing.
        if (context == null) {
            return ScreenOrientation.PORTRAIT;
        }

        int orientation = context.getResources().getConfiguration().orientation;

        // Any value other than ORIENTATION_PORTRAIT, including ORIENTATION_UNDEFINED, maps to
        // LANDSCAPE.
        return orientation == Configuration.ORIENTATION_PORTRAIT
                ? ScreenOrientation.PORTRAIT
                : ScreenOrientation.LANDSCAPE;
    }

    public static int getScreenWidth() {
        // Resources.getSystem() needs no context, so this works before any Activity exists; the
        // value is in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getAndroidId(Context context) {
        // The context must be non-null, because its content resolver is read directly.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersionName(Context context) {

        // This default survives only when the package lookup throws NameNotFoundException.
        String version = "1.0";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("getAppVersion", e);
        }

        return version;
    }

    /**
     * NewApi is suppressed because getLongVersionCode (API 28) is only reached behind the SDK_INT
     * check below.
     */
    @SuppressLint("NewApi")
    public static long getAppVersionCode(Context context) {

        long version = 1;

        try {
            // On API 28 and later the full long code is read; earlier releases only have the int
            // versionCode, which is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            } else {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            Logger.error("getAppVersion", e);
        }
        return version;
    }

    /**
     * True on test-keys build tags, a known Superuser APK path, or when any of three "which su"
     * commands prints a path.
     */
    public static boolean isRooted() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, so it is checked before contains is called.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            // A failing existence check, such as a SecurityException, is swallowed so the su
            // probes below still run.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e1) { // ignore
        }
        // The checks short-circuit, so the first command that prints a line ends the probe; the
        // last command relies on PATH lookup.
        return canExecute("/system/xbin/which su")
                || canExecute("/system/bin/which su") || canExecute("which su");
    }

    /**
     * True when the command starts and prints a line, as "which" does only when it finds the
     * file; the process is destroyed afterwards, which also closes its streams.
     */
    private static boolean canExecute(final String filename) {
        boolean result;
        Process process = null;
        try {
            // Runtime.exec splits the string on whitespace, so "which" runs with "su" as its
            // argument; a missing binary throws, and the catch turns that into false.
            process = Runtime.getRuntime().exec(filename);
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read, and the read blocks until the process prints a line or
            // closes its output.
            result = output.readLine() != null;
        } catch (Exception e) {
            result = false;
        } finally {
            if (process != null) process.destroy();
        }
        return result;
    }

    public static String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
        // A missing SHA-1 provider surfaces as the declared NoSuchAlgorithmException to the
        // caller.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(bytes);
        return toHex(messageDigest.digest());
    }

    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // For a byte argument, %x adds 256 to negative values, so each byte gives exactly two
            // lowercase digits: -1 becomes "ff" and 10 becomes "0a". A 20-byte SHA-1 digest
            // therefore yields 40 characters.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public static Activity getCurrentActivity() {
        return findCurrentActivity();
    }

    public static View getRootView(Activity activity) {
        // This is the first child of the content frame, which is the view set by setContentView;
        // getChildAt returns null when no content view has been set.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static Activity findCurrentActivity() {
        try {
            // The hidden ActivityThread is reached through reflection: its static
            // currentActivityThread() gives the instance, and the private mActivities map holds
            // one record per Activity.
            Class activityThreadClazz = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClazz.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClazz.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // The first record whose paused flag is false is returned, so when several are
            // unpaused the map's iteration order decides which one. Any missing field, failed cast
            // or denied access is swallowed and yields null.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClazz = activityRecord.getClass();
                Field pausedField = activityRecordClazz.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClazz.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            // Only an active network of TYPE_WIFI counts; no active network gives false.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    /**
     * A null object, a missing field (findField returns null, so setAccessible throws) or a failed
     * access all end in the catch and give null. readField below behaves the same way.
     */
    public static Object getFieldValue(String name, Object object) {
        Object value;
        try {
            Field field = findField(name, object.getClass());
            field.setAccessible(true);
            value = field.get(object);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static Object readField(String fieldName, Object object) {
        Object result = null;
        try {
            Field field = findField(fieldName, object.getClass());
            field.setAccessible(true);
            result = field.get(object);
        } catch (Exception e) {
            /* ignore */
        }
        return result;
    }

    /**
     * The search walks from the runtime class up through its superclasses and stops before Object,
     * so Object's own fields are never matched. The first name match wins, so a subclass field
     * hides a superclass field with the same name.
     */
    private static Field findField(String name, Class clazz) {
        while (clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (name.equals(field.getName())) {
                    return field;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }
}

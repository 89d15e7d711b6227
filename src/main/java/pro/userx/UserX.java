/*
 * Gives the SDK's public static API, with calls forwarded to static methods of UserIdentity and no
 * state held here. Several init overloads all end in UserIdentity.initialize, and the
 * three-argument form first copies a Config's fields into UserIdentity settings. Config takes a
 * snapshot of the current UserIdentity settings when it is built, so fields left untouched write
 * those same values back. Deprecated overloads reach the same UserIdentity methods as their
 * replacements, or id-based variants.
 */
package pro.userx;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.VideoQuality;

@SuppressWarnings("WeakerAccess")
public class UserX {

    /**
     * Every init overload ends here, so UserIdentity.initialize runs once per init call, after any
     * Config values have been applied.
     */
    public static void init(Application application, String token) {
        UserIdentity.initialize(application, token);
    }

    /**
     * Passes a null Application, so UserIdentity.initialize receives null for it.
     */
    public static void init(String token) {
        init(null, token, null);
    }

    /**
     * As in init(String), the application passed on is null; the Config settings are the only
     * addition.
     */
    public static void init(String token, Config config) {
        init(null, token, config);
    }

    public static void init(Application application, String token, Config config) {
        // A null config skips every setter and leaves UserIdentity's current settings as they are.
        // The settings are applied before initialize so they are in place when it runs.
        if (config != null) {
            UserIdentity.setMaxCacheBytes(config.maxSpaceSize);
            UserIdentity.setCrashHandlingEnabled(config.catchExceptions);
            UserIdentity.setScrollRenderingEnabled(config.scrollRecording);
            UserIdentity.setKeyboardRenderingEnabled(config.isKeyboardRenderingEnabled);
            UserIdentity.setVideoQuality(config.videoQuality);
        }

        init(application, token);
    }

    public static void setUserId(String value) {
        UserIdentity.setUserId(value);
    }

    public static String getUserId() {
        return UserIdentity.getUserId();
    }

    /**
     * Each deprecated addSessionParam overload calls the same UserIdentity method as the matching
     * addEvent overload, so both record events the same way.
     */
    @Deprecated
    public static void addSessionParam(String name) {
        UserIdentity.addEventName(name);
    }

    @Deprecated
    public static void addSessionParam(String name, Map.Entry<String, String>... attributes) {
        UserIdentity.addEventEntries(name, attributes);
    }

    @Deprecated
    public static void addSessionParam(String name, String key, String value) {
        UserIdentity.addEventTriple(name, key, value);
    }

    @Deprecated
    public static void addSessionParam(String name, HashMap<String, String> attributes) {
        UserIdentity.addEventMap(name, attributes);
    }

    /**
     * Persistent events go through their own UserIdentity methods, separate from the ones behind
     * addEvent.
     */
    public static void addPersistentEvent(String name) {
        UserIdentity.addPersistentEvent(name);
    }

    public static void addPersistentEvent(String name, String key, String value) {
        UserIdentity.addPersistentEvent(name, key, value);
    }

    public static void addEvent(String name) {
        UserIdentity.addEventName(name);
    }

    public static void addEvent(String name, Map.Entry<String, String>... attributes) {
        UserIdentity.addEventEntries(name, attributes);
    }

    public static void addEvent(String name, String key, String value) {
        UserIdentity.addEventTriple(name, key, value);
    }

    public static void addEvent(String name, HashMap<String, String> attributes) {
        UserIdentity.addEventMap(name, attributes);
    }

    public static void addScreenName(Object activity) {
        UserIdentity.addScreen(activity);
    }

    public static void addScreenName(Object activity, String name) {
        UserIdentity.addScreenName(activity, name);
    }

    @Deprecated
    public static void addScreenName(Class activityClass) {
        UserIdentity.addScreenClass(activityClass);
    }

    @Deprecated
    public static void addScreenName(Class activityClass, String name) {
        UserIdentity.addScreenClassName(activityClass, name);
    }

    /**
     * The class-based forms use different UserIdentity methods from the Object forms. Only this
     * four-argument form also records a parent class and name.
     */
    public static void addScreenName(Class activityClass, String name, Class parentClass, String parentName) {
        UserIdentity.addScreenClassFull(activityClass, name, parentClass, parentName);
    }

    /**
     * Deprecated id-based forms; the map fragment overloads below are the replacements.
     */
    @Deprecated
    public static void setGoogleMap(int id, Object googleMap) {
        UserIdentity.setMapContainer(id, googleMap);
    }

    public static void setGoogleMap(Object supportMapFragment, Object googleMap) {
        UserIdentity.setGoogleMapFragment(supportMapFragment, googleMap);
    }

    @Deprecated
    public static void setGoogleMap(int id, Object googleMap, long period) {
        UserIdentity.setMapContainerDelay(id, googleMap, period);
    }

    /**
     * Each setGoogleMap or setYandexMap overload that takes a period goes to a ...Delay method in
     * UserIdentity; the others go to the variant without a delay.
     */
    public static void setGoogleMap(Object supportMapFragment, Object googleMap, long period) {
        UserIdentity.setGoogleMapFragmentDelay(supportMapFragment, googleMap, period);
    }

    /**
     * Overload resolution picks this (Object, long) form over (Object, Object) only when the
     * second argument is a primitive long or an int; a boxed Long selects the two-object fragment
     * form. In the same way, an int first argument selects the deprecated id forms.
     */
    public static void setGoogleMap(Object googleMapView, long period) {
        UserIdentity.setGoogleMapViewDelay(googleMapView, period);
    }

    public static void setYandexMap(Object yandexMapView, long period) {
        UserIdentity.setYandexMapViewDelay(yandexMapView, period);
    }

    public static void setGoogleMap(Object googleMapView) {
        UserIdentity.setGoogleMapView(googleMapView);
    }

    public static void setYandexMap(Object yandexMapView) {
        UserIdentity.setYandexMapView(yandexMapView);
    }

    public static void setWebView(WebView wv){
        UserIdentity.setWebView(wv);
    }

    /**
     * This and Config.setCatchExceptions both end in UserIdentity.setCrashHandlingEnabled. If init
     * runs later with a Config, the Config value wins.
     */
    public static void setCatchExceptions(boolean isCatchExceptions) {
        UserIdentity.setCrashHandlingEnabled(isCatchExceptions);
    }

    public static void setKeyboardRenderingEnabled(boolean isKeyboardRenderingEnabled) {
        UserIdentity.setKeyboardRenderingEnabled(isKeyboardRenderingEnabled);
    }

    public static void setCatchSystemKeys(boolean isCatchSystemKeys) {
        UserIdentity.setKeyEventsEnabled(isCatchSystemKeys);
    }

    public static void setTimeRenderingEnabled(boolean isTimeRenderingEnabled) {
        UserIdentity.setTimeRenderingEnabled(isTimeRenderingEnabled);
    }

    public static void setScrollRenderingEnabled(boolean isScrollRenderingEnabled) {
        UserIdentity.setScrollRenderingEnabled(isScrollRenderingEnabled);
    }

    @Deprecated
    public static void setRenderingInBackground(boolean isRenderingInBackground) {
        UserIdentity.setRenderingInBackground(isRenderingInBackground);
    }

    public static void setService(ThirdPartyId id, String value) {
        UserIdentity.putThirdPartyId(id, value);
    }

    public static void initCrashlytics() {
        UserIdentity.initCrashlytics();
    }

    public static void initGoogleAnalytics(Object googleAnalyticsTracker, int fieldIndex) {
        UserIdentity.initGoogleAnalytics(googleAnalyticsTracker, fieldIndex);
    }

    /**
     * Returns whatever UserIdentity.captureScreen produces; no copy or null check happens here.
     */
    public static Bitmap getScreenshot() {
        return UserIdentity.captureScreen();
    }

    public static void addSensitiveView(View view) {
        UserIdentity.addSensitiveView(view);
    }

    public static void addSensitiveView(View... views) {
        UserIdentity.addSensitiveViews(views);
    }

    public static void removeSensitiveView(View view) {
        UserIdentity.removeSensitiveView(view);
    }

    public static void removeSensitiveView(View... views) {
        UserIdentity.removeSensitiveViews(views);
    }

    /**
     * The three quality presets use their own UserIdentity methods. setVideoQuality is called only
     * by init with a Config.
     */
    public static void setLowVideoQuality() {
        UserIdentity.setVideoQualityLow();
    }

    public static void setMediumVideoQuality() {
        UserIdentity.setVideoQualityMedium();
    }

    public static void setHighVideoQuality() {
        UserIdentity.setVideoQualityHigh();
    }

    /**
     * The int is widened to long, so this overload caps the value at 2147483647, while
     * Config.setMaxSpaceSize accepts the full long range.
     */
    public static void setMaxSpaceSize(int max) {
        UserIdentity.setMaxCacheBytes((long) max);
    }

    public static void setHideSecureWindow(boolean isHideSecureWindow) {
        UserIdentity.setHideSecureWindow(isHideSecureWindow);
    }

    public static void startScreenRecording() {
        UserIdentity.startManualRecord();
    }

    public static void stopScreenRecording() {
        UserIdentity.stopManualRecord();
    }

    public static boolean isFullVideoRecording() {
        return UserIdentity.isFullVideoRecording();
    }

    public static String getSessionUrl() {
        return UserIdentity.getSessionUrl();
    }

    public static String getCrashSessionUrl() {
        return UserIdentity.getCrashUrl();
    }

    public static String getExternalAnalyticsUrl() {
        return UserIdentity.getDeviceSessionsUrl();
    }

    @Deprecated
    public static void setFps(int fps) {
        UserIdentity.setFps(fps);
    }

    /**
     * Settings for init with a Config. Setters return this for chaining, and init reads the
     * private fields directly, which Java allows from the enclosing class.
     */
    public static class Config {
        /**
         * Each default is read from UserIdentity when the Config is created, not at init. Example:
         * build a Config while crash handling is true, then call UserX.setCatchExceptions(false),
         * then init with that Config; init sets crash handling back to true.
         */
        private boolean catchExceptions = UserIdentity.isCrashHandlingEnabled();
        private boolean isKeyboardRenderingEnabled = UserIdentity.isKeyboardRenderingEnabled();
        private boolean scrollRecording = UserIdentity.isScrollRenderingEnabled();
        private VideoQuality videoQuality = UserIdentity.getVideoQuality();
        private long maxSpaceSize = UserIdentity.getMaxCacheBytes();

        public Config setCatchExceptions(boolean catchExceptions) {
            this.catchExceptions = catchExceptions;
            return this;
        }

        public Config setKeyboardRenderingEnabled(boolean isKeyboardRenderingEnabled) {
            this.isKeyboardRenderingEnabled = isKeyboardRenderingEnabled;
            return this;
        }

        public Config setScrollRecording(boolean scrollRecording) {
            this.scrollRecording = scrollRecording;
            return this;
        }

        public Config setVideoQuality(VideoQuality videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public Config setMaxSpaceSize(long maxSpaceSize) {
            this.maxSpaceSize = maxSpaceSize;
            return this;
        }
    }
}

/*
 * Records an app session by turning activity lifecycle changes, touches, key presses and periodic
 * redraw ticks into clicks, swipes, screenshots and event records that FileStorage writes under
 * the current ActivityRequest. initialize checks the key, a stored block period and the app
 * version, then runs initAsync in the background. initAsync builds the single instance, installs a
 * crash handler and registers battery and connectivity receivers. The constructor starts two
 * consumer threads and registers an ActivityTracker, which wraps each window's callback so touches
 * can be seen. Touch and redraw records pass through two bounded queues drained by TouchSaver and
 * RedrawWorker. When the UI leaves the screen, sendActivity starts a fresh ActivityRequest and
 * starts the upload service, telling it to skip that new session's id.
 */
package pro.userx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.instacart.library.truetime.TrueTime;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.DownloadService;
import pro.userx.server.UploadService;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.NetworkType;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.VideoQuality;

import userx.DeviceUtils;
import userx.FileStorage;
import userx.Logger;
import userx.Preferences;
import userx.ScreenshotCapturer;
import userx.ScreenshotUtils;
import userx.TimeUtils;

public class UserIdentity {

	/**
	 * Bounded at 1000 records; the UI thread puts CLICK and SWIPE records here and TouchSaver
	 * takes them, so put blocks the dispatching thread only when the saver falls 1000 records
	 * behind.
	 */
	private BlockingQueue<GestureRecord> touchQueue = new ArrayBlockingQueue<GestureRecord>(1000);
	/**
	 * Filled only through enqueueRedraw, which stops adding while 100 or fewer slots remain, so at
	 * most 900 redraw records wait here for RedrawWorker.
	 */
	private BlockingQueue<GestureRecord> redrawQueue = new ArrayBlockingQueue<GestureRecord>(1000);

	/**
	 * The session every record is filed under; null until startActivityRequest first runs, and
	 * hasSession tests this field rather than the initialized flag.
	 */
	private static ActivityRequest activityRequest;
	private static String userId;
	private static String googleAid;

	private static int containerId = -1;
	private static WeakReference<Object> mapFragmentRef;
	private static WeakReference<Object> mapViewRef;
	private static WeakReference<WebView> webViewRef;
	private static Object googleMap;
	private static Object yandexMapView;
	private static long googleMapDelay = 1000;
	private static long yandexMapDelay = 1000;
	private static boolean googleMapEnabled = false;
	private static boolean yandexMapEnabled = false;

	/**
	 * Stays null until startManualRecord or stopManualRecord runs; startActivityRequest copies it
	 * into a new session only when non-null, and RedrawWorker passes it to the capturer.
	 */
	private static AtomicBoolean manualRecordFlag = null;
	private static AtomicBoolean crashFlag = new AtomicBoolean(false);

	private static boolean crashHandlingEnabled = true;
	private static boolean keyboardRenderingEnabled = false;
	private static boolean timeRenderingEnabled = false;
	private static boolean keyEventsEnabled = false;
	private static boolean scrollRenderingEnabled = false;
	private static boolean hideSecureWindow = false;
	private static boolean renderingInBackground = false;
	/**
	 * 500 × 1024 × 1024 bytes; RedrawWorker stops taking screenshots once FileStorage reports at
	 * least this many bytes stored.
	 */
	private static long maxCacheBytes = 524288000;
	/**
	 * A value of -1 or 0 means unset: RedrawWorker then divides by the stored fps value from
	 * Preferences instead.
	 */
	private static long fps = -1;

	private static VideoQuality videoQuality = VideoQuality.LOW;

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * Random for each process run; it is stored with every saved crash and appended to the crash
	 * console URL so the two can be matched.
	 */
	private static String externalId = UUID.randomUUID().toString();
	/**
	 * Guards initialize against running twice; it is set before the background work starts, so a
	 * second call made while initAsync is still running is still refused.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static UserIdentity instance;
	/**
	 * Shared between touch dispatch and the timer: true while an ACTION_MOVE gesture is in
	 * progress, so redraw ticks are skipped during scrolling unless scroll rendering is on.
	 */
	private static AtomicBoolean moving = new AtomicBoolean(false);

	/**
	 * Holds events added before any session exists, or while no activity is in front;
	 * sendPendingRequests files the recent ones and then replaces the whole list.
	 */
	private static Vector<ClientParamsRequest> pendingRequests = new Vector<ClientParamsRequest>();
	/**
	 * Weak references, so listed views can still be collected; hitTest reports no text and only
	 * the generic View class name for views in this list.
	 */
	private static Vector<WeakReference<View>> sensitiveViews = new Vector<>();
	private static AtomicInteger idCounter = new AtomicInteger(1);

	/**
	 * Percentage taken from the one battery broadcast received in initAsync; 0 until it arrives
	 * and -1 when that broadcast lacks level or scale.
	 */
	private static int batteryLevel = 0;
	private TouchSaver touchSaver;
	private RedrawWorker redrawWorker;
	private static WeakReference<Activity> currentActivityRef;
	private static WeakReference<Application> appRef;

	private static HashMap<ThirdPartyId, String> thirdPartyIds;
	/**
	 * A weighted tally: +1 per client event, +1000 per screen name, +1,000,000 per click and
	 * +1,000,000,000 per swipe.
	 */
	private static AtomicLong requestCounter = new AtomicLong(0);
	/**
	 * Elapsed-realtime stamp of the last getCurrentActivity call that found an activity;
	 * isRecentlyActive compares against it.
	 */
	private static AtomicLong lastActivityTime = new AtomicLong(0);

	static {
		// Runs at class load, before initialize can store appRef, so getApplication falls back to
		// reflection here; any failure is only printed so loading the class never fails.
		try {
			Preferences.init(getApplication());
			SdkPaths.getInstance(getApplication());
			thirdPartyIds = Preferences.getThirdPartyIds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Application getApplication() {
		// Prefers the application stored by initialize and falls back to a reflective lookup
		// whenever that weak reference is missing or cleared.
		return (appRef == null || appRef.get() == null) ? findApplication() : appRef.get();
	}

	private static Application findApplication() {
		Application application = null;
		try {
			// Calls the framework's ActivityThread.currentApplication through reflection; any
			// exception is swallowed and null is returned.
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			java.lang.reflect.Method method = activityThread.getMethod("currentApplication");
			application = (Application) method.invoke(null, (Object[]) null);
		} catch (Exception e) {
		}
		return application;
	}

	public static Activity getCurrentActivity() {
		// Finding an activity also refreshes lastActivityTime, so isRecentlyActive measures time
		// since the last call that saw an activity, not since the last user action.
		Activity activity = DeviceUtils.getCurrentActivity();
		if (activity != null) {
			lastActivityTime = new AtomicLong(TimeUtils.getElapsedRealtime());
		}
		return activity;
	}

	protected static void initialize(Application application, final String key) {
		Logger.info("Start initialization");

		// Order of checks: an empty key stops at once, then an active block period, then the
		// once-only guard.
		if (TextUtils.isEmpty(key)) {
			Logger.error("The key is empty");
			return;
		}

		// Blocked only when all three hold: a positive duration, a stored version code equal to
		// the running app's, and a block end still in the future. Example: start 1,000,000,
		// duration 60,000, now 1,030,000 gives an end of 1,060,000, so initialization stops;
		// installing a new app version changes the version code and lifts the block.
		if (Preferences.getInactiveMillis() > 0 && Preferences.getAppVersionCode() == DeviceUtils.getAppVersionCode(getApplication())
				&& Preferences.getInactiveSinceMillis() + Preferences.getInactiveMillis() > TimeUtils.getSystemTimeMillis()) {
			Logger.error("The account is not active");
			return;
		}

		if (initialized.get() == false) {

			// An invalid key is only logged; initialization continues with it.
			if (!isValidKey(key))
				Logger.info("The key is not valid");

			// A changed app version wipes stored preferences before the new version code is
			// written, so the next start sees matching versions.
			if (Preferences.getAppVersionCode() != DeviceUtils.getAppVersionCode(getApplication())) {
				Preferences.reset();
			}

			Preferences.setAppVersionCode(DeviceUtils.getAppVersionCode(getApplication()));
			initialized.set(true);

			if (application != null) {
				appRef = new WeakReference<>(application);
			}

			// Time sync and initAsync are both handed to the AsyncTask pool here with no ordering
			// between them.
			syncTime(true);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					initAsync(key);
				}
			});

		} else {
			Logger.error("SessionRec already initialized");
		}

	}

	// A valid key starts with a version 3 or 4 UUID
	private static boolean isValidKey(String key) {
		String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
		// Only the first 36 characters are matched, so trailing text after a valid UUID is
		// accepted. The length test comes first because substring(0, 36) would throw on a shorter
		// key; a 35-character key simply returns false.
		return key.length() >= 36 && key.substring(0, 36).matches(regex);
	}

	private static void syncTime(final boolean clearCache) {

		// Runs off the calling thread; the elapsed milliseconds are logged and any exception is
		// logged instead of thrown.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.error("syncTime>>>>", "start");
					long s = System.currentTimeMillis();
					Application app = getApplication();
					TrueTime client = TrueTime.build().withNtpHost(System.getProperty("userx.time.host", "console.sessionrec.example")).withConnectionTimeout(4000);
					client.withSharedPreferencesCache(app);
					// On the first sync after initialize, TrueTime.clearCachedInfo() is called
					// before client.initialize(); later syncs from onActivityResumed skip that call.
					if (clearCache) {
						TrueTime.clearCachedInfo();
					}
					client.initialize();
					long time = System.currentTimeMillis() - s;
					Logger.error("syncTime>>>>", " " + String.valueOf(time));
				} catch (Exception e) {
					Logger.error("syncTime>>>>", e);
				}
			}
		});
	}

	public static void setCrashHandlingEnabled(boolean crashHandlingEnabled) {
		UserIdentity.crashHandlingEnabled = crashHandlingEnabled;
	}

	public static boolean isCrashHandlingEnabled() {
		return crashHandlingEnabled;
	}

	public static void setKeyboardRenderingEnabled(boolean keyboardRenderingEnabled) {
		UserIdentity.keyboardRenderingEnabled = keyboardRenderingEnabled;
	}

	public static void setKeyEventsEnabled(boolean keyEventsEnabled) {
		UserIdentity.keyEventsEnabled = keyEventsEnabled;
	}

	public static boolean isKeyboardRenderingEnabled() {
		return keyboardRenderingEnabled;
	}

	public static void setTimeRenderingEnabled(boolean timeRenderingEnabled) {
		UserIdentity.timeRenderingEnabled = timeRenderingEnabled;
	}

	public static boolean isHideSecureWindow() {
		return hideSecureWindow;
	}

	public static boolean isScrollRenderingEnabled() {
		return scrollRenderingEnabled;
	}

	public static boolean isRenderingInBackground() {
		return renderingInBackground;
	}

	public static void setScrollRenderingEnabled(boolean scrollRenderingEnabled) {
		UserIdentity.scrollRenderingEnabled = scrollRenderingEnabled;
	}

	public static void setHideSecureWindow(boolean hideSecureWindow) {
		UserIdentity.hideSecureWindow = hideSecureWindow;
	}

	public static void setRenderingInBackground(boolean renderingInBackground) {
		UserIdentity.renderingInBackground = renderingInBackground;
	}

	private void installExceptionHandler() {

		// The previous default handler is kept before replacing it, so handleCrash can pass every
		// crash on to it.
		defaultExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleCrash(thread, e);
			}
		});
	}

	private void handleCrash(Thread thread, Throwable e) {
		// When crash handling and the session are both enabled, the stack trace is saved under a
		// fresh uuid together with externalId, and the current session is saved too. The crash is
		// then handed to the previous handler in every case. Any Throwable raised while doing so
		// is swallowed so the handler never throws itself.
		try {
			if (UserIdentity.crashHandlingEnabled && isSessionActive()) {
				crashFlag = new AtomicBoolean(true);
				Logger.error("init exception handler", e);
				String fileUuid = DeviceUtils.generateUuid();
				FileStorage.saveCrash(fileUuid, new SingleCrashRequest(Log.getStackTraceString(e), externalId));
				if (activityRequest != null) {
					FileStorage.saveActivity(activityRequest);
				}
			}
			defaultExceptionHandler.uncaughtException(thread, e);
		} catch (Throwable ignored) {

		}


	}

	private static void initAsync(final String key) {
		// Runs on an AsyncTask thread. Order matters: preferences must hold the key before the
		// instance is built, and the crash handler is installed before the upload of crashes saved
		// in earlier runs is started.
		try {
			crashFlag = new AtomicBoolean(false);
			Application ctx = UserIdentity.getApplication();
			Preferences.init(ctx);
			Preferences.setApiKey(key);
			initGoogleAid();
			instance = new UserIdentity(ctx);
			instance.installExceptionHandler();
			startCrashUpload(ctx);

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver gets the latest state
			// right away and unregisters itself after that first delivery; the stored level is
			// that single reading.
			ctx.registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context onReceiveContext, Intent batteryStatus) {
					onReceiveContext.unregisterReceiver(this);
					int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int batteryPct = -1;
					// Guards against missing extras and a zero scale. Example: level 45 and scale
					// 50 give 45 × 100 / 50 = 90.
					if (level >= 0 && scale > 0) {
						batteryPct = level * 100 / scale;
					}
					UserIdentity.setBatteryLevel(batteryPct);
				}
			}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			// Stays registered for the process; a network type event is recorded only while
			// getCurrentActivity finds an activity.
			ctx.registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context onReceiveContext, Intent intent) {
					ConnectivityManager cm =
							(ConnectivityManager) onReceiveContext.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					Logger.error(">>>>>>>>Broadcast", activeNetwork == null ? "null" : activeNetwork.getTypeName());
					if (getCurrentActivity() != null) {
						UserIdentity.addNetworkType(NetworkType.fromValue(activeNetwork == null ? null : activeNetwork.getTypeName()));
					}
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			Logger.info("init", "start");
			Logger.info("End initialization");
		} catch (Exception e) {
			Logger.error("init2", e);
		}
	}

	private static void initGoogleAid() {
		// Uses reflection so the SDK has no compile-time dependency on Play Services; when the
		// class is absent or the call fails, googleAid stays null and upload intents carry null.
		// It is called from initAsync on a background thread.
		try {
			Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

			Method methodGetAdvertisingIdInfo = adIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
			methodGetAdvertisingIdInfo.setAccessible(true);

			Object adInfo = methodGetAdvertisingIdInfo.invoke(null, UserIdentity.getApplication());

			Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

			Method methodGetId = infoClass.getDeclaredMethod("getId");

			Object id = methodGetId.invoke(adInfo);

			googleAid = String.valueOf(id);
		} catch (Exception e) {
			Logger.error("initGoogleAid", e);
		}
	}

	public static void putThirdPartyId(ThirdPartyId key, String value) {
		// The whole map is saved again after every put, so stored ids always match the in-memory
		// map.
		thirdPartyIds.put(key, value);
		Preferences.saveThirdPartyIds(thirdPartyIds);
	}

	protected static void initCrashlytics() {
		// Puts the crash console URL for this run's externalId into Crashlytics as a custom string
		// key through reflection; when the library is absent the error is only logged.
		try {
			String url = SdkPaths.getConsoleUrl() + "console/crash/details?externalId=" + externalId + "&t=" + TimeUtils.getTrueTimeMillis();
			Class<?> crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");
			Method method = crashlyticsClass.getDeclaredMethod("setString", String.class, String.class);
			method.invoke(null, "UserXUrl", url);
		} catch (Exception e) {
			Logger.error("initCrashlytics", e);
		}
	}

	protected static void initGoogleAnalytics(Object tracker, int customDimensionIndex) {
		// Builds an analytics event with category UserX and action Init, sets the caller's
		// custom-dimension index to the device sessions URL, and sends it through the caller's
		// tracker, all through reflection.
		try {
			Preferences.init(UserIdentity.getApplication());
			String url = SdkPaths.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + Preferences.getDeviceId();
			Class<?> eventBuilderClass = Class.forName("com.google.android.gms.analytics.HitBuilders$EventBuilder");
			Constructor<?> eventBuilderConstructor = eventBuilderClass.getConstructor(String.class, String.class);
			Object eventBuilder = eventBuilderConstructor.newInstance("UserX", "Init");
			Method setCustomDimensionMethod = eventBuilderClass.getMethod("setCustomDimension", int.class, String.class);
			Object eventWithDimension = setCustomDimensionMethod.invoke(eventBuilder, customDimensionIndex, url);
			Method buildMethod = eventBuilderClass.getMethod("build");
			Object hit = buildMethod.invoke(eventWithDimension);
			Class<?> trackerClass = Class.forName("com.google.android.gms.analytics.Tracker");
			Method sendMethod = trackerClass.getDeclaredMethod("send", Map.class);
			sendMethod.invoke(tracker, hit);

			Logger.error("initGoogleAnalytics", "yes");
		} catch (Exception e) {
			Logger.error("initGoogleAnalytics", e);
		}

	}

	public static void setUserId(String userId) {
		UserIdentity.userId = userId;
	}

	public static String getUserId() {
		return userId;
	}

	/**
	 * The addPersistentEvent forms pass canBeCached true, so their events can wait in
	 * pendingRequests while no activity is in front; the other add methods pass false and are
	 * dropped in that case unless an activity was seen within the last 2000 ms.
	 */
	public static void addPersistentEvent(String eventName) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName);
		addClientParamsRequest(clientParamsRequest, true);
	}

	public static void addPersistentEvent(String eventName, String value1, String value2) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName, value1, value2);
		addClientParamsRequest(clientParamsRequest, true);
	}

	public static void addEventName(String eventName) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName);
		addClientParams(clientParamsRequest);
	}

	public static void addEventEntries(String eventName, Map.Entry<String, String>... entries) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName, entries);
		addClientParams(clientParamsRequest);
	}

	public static void addEventTriple(String eventName, String key, String value) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName, key, value);
		addClientParams(clientParamsRequest);
	}

	public static void addEventMap(String eventName, HashMap<String, String> params) {
		ClientParamsRequest clientParamsRequest = new ClientParamsRequest(DeviceUtils.getScreenOrientation(getApplication()), getBatteryLevel(), null, eventName, params);
		addClientParams(clientParamsRequest);
	}

	private static void addClientParams(ClientParamsRequest clientParamsRequest) {
		addClientParamsRequest(clientParamsRequest, false);
	}

	private static void addClientParamsRequest(ClientParamsRequest clientParamsRequest, boolean canBeCached) {
		// Cases: with no session yet the request is queued. If the session is active with no
		// activity but the request can be cached, it is flagged enabled and queued. If the session
		// is active with an activity in front, it is saved at once. If the session is active and
		// an activity was seen within 2000 ms, it is also saved at once. Otherwise, including when
		// the session is inactive, it is dropped.
		requestCounter.addAndGet(1);
		if (!hasSession()) {
			pendingRequests.add(clientParamsRequest);
		} else {
			if (isSessionActive() && getCurrentActivity() == null && canBeCached) {
				clientParamsRequest.setEnabled(true);
				pendingRequests.add(clientParamsRequest);
			} else if (isSessionActive() && getCurrentActivity() != null) {
				// Saving the activity right after its params keeps the stored session record in
				// step with the files filed under its id.
				clientParamsRequest.setActivityId(activityRequest.getUniqueId());
				FileStorage.saveClientParams(activityRequest.getUniqueId(), clientParamsRequest);
				FileStorage.saveActivity(activityRequest);
			} else if (isSessionActive() && isRecentlyActive()) {
				clientParamsRequest.setActivityId(activityRequest.getUniqueId());
				FileStorage.saveClientParams(activityRequest.getUniqueId(), clientParamsRequest);
				FileStorage.saveActivity(activityRequest);
			}
		}
	}

	private static boolean isRecentlyActive() {
		// Example: an activity last found at elapsed time 10,000 and a call at 11,500 gives 1,500
		// < 2,000, which counts as recent.
		return TimeUtils.getElapsedRealtime() - lastActivityTime.get() < 2000;

	}

	public static void addScreen(Object object) {
		addScreenName(object, null);
	}

	public static void addScreenName(Object object, String screenName) {
		// Resolves the parent activity: an Activity is its own parent, a platform Fragment gives
		// its activity, and any other object is tried as an androidx Fragment through reflection.
		// When every attempt fails, the parent class stays null.
		Class<?> objectClass = object.getClass();
		Activity activity = null;
		if (object instanceof Activity) {
			activity = (Activity) object;
		} else if (object instanceof android.app.Fragment) {
			activity = ((android.app.Fragment) object).getActivity();
		} else {
			try {
				Class<?> fragmentClass = Class.forName("androidx.fragment.app.Fragment");
				Method method = fragmentClass.getDeclaredMethod("getActivity");
				activity = (Activity) method.invoke(object);
			} catch (Exception e) {
			}
		}
		Class<?> parentClass = activity == null ? null : activity.getClass();
		Logger.error(">>>>>>>addScreenName", objectClass + ";" + parentClass);
		addScreenRequest(new ScreenNameRequest(null, objectClass, screenName, parentClass, null));
	}

	public static void addScreenClass(Class<?> objectClass) {
		Activity activity = getCurrentActivity();
		Class<?> parentClass = activity == null ? null : activity.getClass();
		addScreenRequest(new ScreenNameRequest(null, objectClass, parentClass));
	}

	public static void addScreenClassName(Class<?> objectClass, String screenName) {
		Activity activity = getCurrentActivity();
		Class<?> parentClass = activity == null ? null : activity.getClass();
		addScreenRequest(new ScreenNameRequest(null, objectClass, screenName, parentClass, null));
	}

	public static void addScreenClassFull(Class<?> objectClass, String objectname, Class<?> parentClass, String parentName) {
		addScreenRequest(new ScreenNameRequest(null, objectClass, objectname, parentClass, parentName));
	}

	private static void addScreenRequest(ScreenNameRequest screenNameRequest) {
		// Screen names are recorded only once a session exists and is active; before that the call
		// only logs.
		if (!hasSession()) {
			Logger.error(">>>>>>>addScreenName", "You must initialize SessionRec");
			Logger.error("You must initialize SessionRec ");
		} else {
			if (isSessionActive()) {
				requestCounter.addAndGet(1000);
				Logger.error(">>>>>>>addScreenName", "ok");
				screenNameRequest.setActivityId(activityRequest.getUniqueId());
				FileStorage.saveScreenName(activityRequest.getUniqueId(), screenNameRequest);
				FileStorage.saveActivity(activityRequest);
			}
		}
	}

	public static void setMapContainer(int id, Object object) {
		setMapContainerDelay(id, object, 1000);
	}

	public static void setGoogleMapFragment(Object supportMapFragment, Object object) {
		setGoogleMapFragmentDelay(supportMapFragment, object, 1000);
	}

	public static void setGoogleMapFragmentDelay(Object supportMapFragment, Object object, long delay) {
		// The flag is cleared first, so a call with bad arguments disables fragment-based map
		// capture. The map object is kept either way, but the flag is set only for an exact
		// GoogleMap class name plus a SupportMapFragment instance.
		googleMap = object;
		googleMapDelay = delay;
		googleMapEnabled = false;
		if (supportMapFragment == null || object == null) {
			Logger.error("supportMapFragment is null or googleMap is null");
		} else {
			Class<?> googleMapClass = object.getClass();
			String googleMapClassName = googleMapClass.getName();
			Class<?> supportMapFragmentClass = findClass("com.google.android.gms.maps.SupportMapFragment");
			if (googleMapClassName.equals("com.google.android.gms.maps.GoogleMap") && supportMapFragmentClass != null && supportMapFragmentClass.isInstance(supportMapFragment)) {
				googleMapEnabled = true;
				mapFragmentRef = new WeakReference<>(supportMapFragment);
			} else {
				Logger.error("googleMap must be of type GoogleMap or supportMapFragment must be of type SupportMapFragment");
			}
		}
	}

	public static void setGoogleMapView(Object googleMapView) {
		setGoogleMapViewDelay(googleMapView, 1000);
	}

	public static void setYandexMapView(Object mapView) {
		setYandexMapViewDelay(mapView, 1000);
	}

	public static void setYandexMapViewDelay(Object yandexMapView_, long delay) {
		// On a non-MapView argument the previous yandexMapView object is kept but the enabled flag
		// is left false.
		yandexMapDelay = delay;
		yandexMapEnabled = false;
		Class<?> yandexMapViewClass = findClass("com.yandex.mapkit.mapview.MapView");
		if (yandexMapViewClass != null && yandexMapViewClass.isInstance(yandexMapView_)) {
			yandexMapView = yandexMapView_;
			yandexMapEnabled = true;
		} else {
			Logger.error("yandexMapView must be of type MapView");
		}
	}

	public static void setGoogleMapViewDelay(Object googleMapView, long delay) {
		googleMapDelay = delay;
		googleMapEnabled = false;
		Class<?> googleMapViewClass = findClass("com.google.android.gms.maps.MapView");
		if (googleMapViewClass != null && googleMapViewClass.isInstance(googleMapView)) {
			// Reads the view's private map field; capture is enabled only when that field is found
			// and is non-null.
			googleMap = DeviceUtils.readField("map", googleMapView);
			if (googleMap != null) {
				googleMapEnabled = true;
				mapViewRef = new WeakReference<>(googleMapView);
			}


		} else {
			Logger.error("googleMapView must be of type MapView");
		}
	}

	private static View findMapView(Object object) {
		// Returns the fragment's view only while the fragment is resumed; a paused fragment, a
		// missing class or a reflection failure all give null.
		if (object == null) return null;
		View view = null;
		try {
			Class<?> supportMapFragmentClass = Class.forName("com.google.android.gms.maps.SupportMapFragment");
			boolean isResumed = (Boolean) supportMapFragmentClass.getMethod("isResumed").invoke(object);
			if (isResumed) {
				view = (View) supportMapFragmentClass.getMethod("getView").invoke(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	public static void setMapContainerDelay(int containerId_, Object googleMap_, long delay) {
		containerId = containerId_;
		googleMap = googleMap_;
		googleMapDelay = delay;
		googleMapEnabled = false;
		// Any id of -1 or below counts as unset, so only ids of 0 or more, together with an exact
		// GoogleMap instance, enable capture.
		if (containerId_ <= -1 || googleMap_ == null) {
			Logger.error("containerId is not valid or googleMap is null");
		} else {
			Class<?> googleMapClass = googleMap_.getClass();
			String googleMapClassName = googleMapClass.getName();
			if (googleMapClassName.equals("com.google.android.gms.maps.GoogleMap")) {
				googleMapEnabled = true;
			} else {
				Logger.error("googleMap must be of type GoogleMap");
			}
		}
	}

	public static void setWebView(WebView webView) {
		// The JavaScript bridge is registered under the name UserX. A null argument still replaces
		// the stored reference, which clears the web view.
		if (webView != null) {
			webView.addJavascriptInterface(new ScreenshotUtils.JsBridge(), "UserX");
		}
		webViewRef = new WeakReference<>(webView);
	}

	public static WebView getWebView() {
		return webViewRef != null ? webViewRef.get() : null;
	}

	private void sendPendingRequests() {
		// Runs only with a session. A request is filed when the session's first start time minus
		// the request's timestamp is below 5000, or when it was flagged enabled. Example: start
		// 20,000 with a request at 12,000 gives 8,000, so it is dropped unless enabled; a request
		// at 17,000 gives 3,000 and is kept. Either way the list is replaced, so unfiled requests
		// are discarded; an exception leaves the list untouched.
		if (!hasSession()) return;
		try {
			for (ClientParamsRequest request : pendingRequests) {
				if ((activityRequest.getStartTimes().getTick() - request.tick < 5000) || (request.enabled)) {
					request.setActivityId(activityRequest.getUniqueId());
					FileStorage.saveClientParams(activityRequest.getUniqueId(), request);
				}
			}
			if (pendingRequests.size() > 0) {
				FileStorage.saveActivity(activityRequest);
			}
			pendingRequests = new Vector<>();
		} catch (Exception e) {
		}
	}

	private static boolean isSessionActive() {
		// Both stored flags must be set; every recording path checks this before writing anything.
		return Preferences.isAccountActive() && Preferences.isAllowRecordSession();
	}

	/**
	 * Used only by the timer thread: lastFrameHash is the window hash from the previous check and
	 * lastTick is the time of the previous tick.
	 */
	long lastFrameHash = 0;
	long lastTick = 0;

	private void startTimer() {
		// Cancels any earlier timer first, so repeated resumes never leave two timers ticking.
		stopTimer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (isSessionActive()) {
						long ts = System.currentTimeMillis();
						// Ticks more than 100 ms apart compare window hashes, and a changed hash
						// re-wraps window callbacks so newly opened windows also report touches.
						if (ts - lastTick > 100) {
							Activity activity = getCurrentActivity();
							long frameHash = ScreenshotUtils.getWindowHash(activity);
							if (lastFrameHash != frameHash) {
								activityTracker.attachDrawListeners();
							}
							lastFrameHash = frameHash;
						}
						lastTick = ts;
						// Every tick asks for a redraw record; redraw itself skips while a move
						// gesture is in progress.
						redraw();
					}
				} catch (Throwable t) {

				}
			}
		};
		timer = new Timer();
		// First tick after 700 ms, then every 300 ms, on the Timer's own thread.
		timer.schedule(timerTask, 700, 300);
	}

	private void stopTimer() {
		if (timerTask != null) timerTask.cancel();
		if (timer != null) timer.cancel();
	}

	private Timer timer;
	private TimerTask timerTask;


	private UserIdentity(Application application) {
		// Both consumers run on threads that loop for the life of the process, each taking from
		// its own queue.
		touchSaver = new TouchSaver(touchQueue);
		redrawWorker = new RedrawWorker(redrawQueue);
		new Thread(touchSaver).start();
		new Thread(redrawWorker).start();

		application.registerActivityLifecycleCallbacks(activityTracker);
		// Lifecycle callbacks only report later events, so an activity that was already resumed
		// before registration is replayed once here so that its screen is tracked.
		Activity activity = UserIdentity.getCurrentActivity();
		if (!activityTracker.isResumed() && activity != null) {
			activityTracker.onActivityResumed(activity);
		}

		application.registerComponentCallbacks(new ComponentCallbacks2() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {

			}

			@Override
			public void onLowMemory() {

			}

			@Override
			public void onTrimMemory(int level) {
				// TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has left the screen, so
				// the session is sent at once rather than waiting for the 4000 ms timer.
				if (level == TRIM_MEMORY_UI_HIDDEN) {
					Logger.error(">>>>send", "TRIM");
					sendActivity(application);
				}
			}
		});
	}


	/**
	 * Created with no arguments, so it is bound to the looper of the thread that loads this class.
	 */
	private static Handler mainHandler = new Handler();
	private Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.error(">>>>send", "TIMER");
			sendActivity(getApplication());
		}
	};

	private void scheduleSend() {
		// Cancelling first means only one send is ever pending; each stop pushes it back to a full
		// 4000 ms.
		cancelSend();
		mainHandler.postDelayed(sendRunnable, 4000);
	}

	private void cancelSend() {
		mainHandler.removeCallbacks(sendRunnable);
	}

	void sendActivity(Application application) {
		Logger.error(">>>>queue size", touchQueue.size() + ";" + redrawQueue.size());
		// A new session is started before the upload begins, and its id is passed as the excluded
		// id, so the session still being recorded is not uploaded; the previous sessions are.
		startActivityRequest();
		cancelSend();
		// Lets the upload service keep running; onActivityResumed sets this back to false when the
		// app returns.
		UploadService.setShouldContinue(true);
		if (Preferences.isNeedToUploadAppIcon()) {
			startIconUpload(application);
		}
		startUpload(application, activityRequest == null ? "" : activityRequest.getUniqueId(), googleAid, thirdPartyIds);
	}

	private static void startActivityRequest() {
		// Saved at once so a session record exists before any click, swipe, screen or image file
		// refers to its id.
		activityRequest = ActivityRequest.create();
		if (manualRecordFlag != null)
			activityRequest.setManualScreenRecording(manualRecordFlag.get());
		FileStorage.saveActivity(activityRequest);
	}

	private static boolean hasSession() {
		return activityRequest != null;
	}

	private ActivityTracker activityTracker = new ActivityTracker();

	private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

		private boolean resumed;
		/**
		 * In milliseconds: an activity created, started or resumed within 3000 ms of the last
		 * pause continues the session, and a later one starts a new session. Example: pause at
		 * 50,000 and resume at 52,000 continue the session; resume at 54,000 starts a new one.
		 */
		private final long sessionTimeout = 3000;
		/**
		 * Begins at 0, so the first check after process start always exceeds the timeout and
		 * starts a session.
		 */
		private long lastPauseTime = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Logger.error("ActivityLifecycle", "onActivityCreated " + activity.getClass());
			if (isSessionActive())
				checkSessionReset();
		}

		@Override
		public void onActivityStarted(Activity activity) {
			Logger.error("ActivityLifecycle", "onActivityStarted " + activity.getClass());
			if (isSessionActive())
				checkSessionReset();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// The current activity is recorded, and uploading and a send scheduled by the last stop
			// are stopped first. checkSessionReset runs before sendPendingRequests, so pending
			// events go to the session that is current after any reset. The timer starts whether
			// or not the session is active.
			currentActivityRef = new WeakReference<>(activity);
			UploadService.setShouldContinue(false);
			cancelSend();
			Logger.error("ActivityLifecycle", "onActivityResumed " + activity.getClass());
			resumed = true;
			if (isSessionActive()) {
				checkSessionReset();
				sendPendingRequests();
				scheduleCheck();
				addScreenClassName(activity.getClass(), String.valueOf(activity.getTitle()));
			}
			startTimer();
			// At most once per 60,000 ms of wall time, a resume also starts the download, the
			// app-event upload and a time sync without a cache clear.
			if (TimeUtils.getSystemTimeMillis() - Preferences.getLastSyncTime() > 60000) {
				Preferences.setLastSyncTime(TimeUtils.getSystemTimeMillis());
				startDownload(activity);
				startAppEventUpload(activity);
				syncTime(false);
			}
		}

		private void scheduleCheck() {
			// Polls every 700 ms until an activity is found, then wraps its windows.
			handler.postDelayed(checkRunnable, 700);
		}

		/**
		 * Bound to the main looper, so listener attachment always runs on the UI thread.
		 */
		Handler handler = new Handler(findApplication().getMainLooper());
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				if (UserIdentity.getCurrentActivity() == null) {
					scheduleCheck();
				} else {
					attachDrawListeners();
				}
			}
		};

		private boolean keyboardVisible = false;

		ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				return true;
			}
		};

		ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			// Both values are cached: visibleFrame is reused on every layout pass and
			// keyboardThreshold is computed once.
			private final Rect visibleFrame = new Rect();
			private int keyboardThreshold = 0;

			public float dpToPx(Context context, float valueInDp) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Example: at 420 dpi, 100 dp is 100 × 420 / 160 = 262.5 px, which the caller
				// rounds to 263.
				return valueInDp * (metrics.densityDpi / 160f);
			}

			@Override
			public void onGlobalLayout() {
				Logger.error("OnGlobalLayoutListener", "OnGlobalLayoutListener");
				if (keyboardRenderingEnabled) {
					// The keyboard counts as shown when it hides more than 100dp of the window
					if (keyboardThreshold == 0) {
						keyboardThreshold = Math.round(dpToPx(getCurrentActivity(), 100));
					}
					View root = DeviceUtils.getRootView(getCurrentActivity());
					root.getWindowVisibleDisplayFrame(visibleFrame);
					// The window height minus the visible frame height is the space covered by the
					// keyboard; the state changes only when crossing the threshold flips it, so
					// repeated layouts do not toggle it.
					int heightDiff = root.getRootView().getHeight() - visibleFrame.height();
					boolean keyboardActive = heightDiff > keyboardThreshold;
					if (keyboardActive == keyboardVisible) {
						return;
					} else {
						keyboardVisible = keyboardActive;
					}
				}
			}
		};

		protected void resetCallbacks() {
			// Undoes attachDrawListeners on pause: each window wrapped earlier gets its inner
			// callback back, so wrappers never stack on a window reused by another activity.
			Activity activity = UserIdentity.getCurrentActivity();
			if (activity == null || activity.getWindow() == null) return;
			try {
				List<ScreenshotUtils.WindowInfo> windowInfos = ScreenshotUtils.getWindowInfos(activity);

				for (ScreenshotUtils.WindowInfo windowInfo : windowInfos) {
					ViewTreeObserver viewTreeObserver = windowInfo.getView().getViewTreeObserver();
					// Looks up the Window that owns the view by reading its this$0 field, falling
					// back to mWindow; if neither gives a Window, that entry is skipped.
					Object owner = DeviceUtils.getFieldValue("this$0", windowInfo.getView());
					if (owner == null) {
						owner = DeviceUtils.getFieldValue("mWindow", windowInfo.getView());
					}
					if (owner instanceof Window) {
						Window window = (Window) owner;
						Window.Callback cb = window.getCallback();
						if (cb instanceof WindowCallbackWrapper) {
							window.setCallback(((WindowCallbackWrapper) cb).callback);
							viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
						}
					}
				}
			} catch (Throwable e) {
				Logger.error("resetCallback", e);
			}
		}

		private void attachDrawListeners() {
			// Wraps every window of the current activity that is not already wrapped, so calling
			// this repeatedly from the timer and the poller adds no second layer.
			try {
				List<ScreenshotUtils.WindowInfo> windowInfos = ScreenshotUtils.getWindowInfos(UserIdentity.getCurrentActivity());

				for (ScreenshotUtils.WindowInfo windowInfo : windowInfos) {
					Object owner = DeviceUtils.getFieldValue("this$0", windowInfo.getView());
					if (owner == null) {
						owner = DeviceUtils.getFieldValue("mWindow", windowInfo.getView());
					}

					if (owner instanceof Window) {
						Window window = (Window) owner;
						Window.Callback cb = window.getCallback();
						if (cb instanceof WindowCallbackWrapper) continue;


						// Only windows with no mAppName, or one ending in the current activity's
						// class name, are wrapped, which keeps out windows that belong to other
						// activities.
						if (DeviceUtils.readField("mAppName", window) == null || DeviceUtils.readField("mAppName", window).toString().endsWith(getCurrentActivity().getClass().getName())) {
							window.setCallback(new WindowCallbackWrapper(cb));
							windowInfo.getView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
							Logger.error("setDrawListener", "yes");
						}
					}
				}

				// A redraw is queued after wrapping so the new window state is captured.
				enqueueRedraw(activityRequest, redrawQueue, activityTracker.isKeyboardActive(), 500);
			} catch (Throwable e) {
				Logger.error("setDrawListener", e);
			}
		}

		private boolean isResumed() {
			return resumed;
		}

		// Starts a new session when the app returns after more than the timeout
		private void checkSessionReset() {
			// Uses elapsed realtime, so wall-clock changes while paused cannot shorten or lengthen
			// the gap. The new session counts from now, so the create, start and resume of the
			// same return continue it instead of each starting one.
			if (TimeUtils.getElapsedRealtime() - lastPauseTime > sessionTimeout) {
				startActivityRequest();
				lastPauseTime = TimeUtils.getElapsedRealtime();
			}
		}

		private boolean isKeyboardActive() {
			return keyboardVisible && keyboardRenderingEnabled;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Logger.error("ActivityLifecycle", "onActivityPaused " + activity.getClass());
			// The pause time is stored first so that the next create, start or resume measures the
			// gap from this point.
			lastPauseTime = TimeUtils.getElapsedRealtime();
			resetCallbacks();
			UserIdentity.this.stopTimer();
			if (isSessionActive()) {
				FileStorage.saveActivity(activityRequest);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// No activity found means the app has left the foreground, so the upload is scheduled
			// 4000 ms later.
			if (UserIdentity.getCurrentActivity() == null) {
				scheduleSend();
			}
			Logger.error("ActivityLifecycle", "onActivityStopped " + activity.getClass());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			Logger.error("ActivityLifecycle", "onActivityDestroyed " + activity.getClass());
		}

	}

	/**
	 * Wraps an activity window's callback: it records back and home keys and touches, then
	 * forwards every call to the wrapped callback, returning false or null when there is none.
	 */
	private class WindowCallbackWrapper implements Window.Callback {
		Window.Callback callback;

		/**
		 * In pixels on each axis. Example: down at (100, 200) and up at (106, 195) differ by 6 and
		 * 5, both under 10, which counts as a click; up at (115, 200) differs by 15 on x and
		 * becomes a swipe.
		 */
		private final float clickSlop = 10;

		/**
		 * Indexed by pointer id, so ten slots cover pointer ids 0 to 9; a down entry is cleared
		 * once its click or swipe is queued.
		 */
		private MotionEvent[] downEvents = new MotionEvent[10];
		private MotionEvent[] upEvents = new MotionEvent[10];
		private long[] downTimes = new long[10];
		private long[] upTimes = new long[10];

		private float lastRawX = 0;
		private float lastRawY = 0;
		private float deltaX = 0;
		private float deltaY = 0;

		/**
		 * findClass returns null for classes the app does not include, and isScrollable skips null
		 * entries.
		 */
		private List<Class> scrollableClasses = new ArrayList<Class>() {{
			add(findClass("androidx.recyclerview.widget.RecyclerView"));
			add(findClass("android.widget.AdapterView"));
			add(findClass("androidx.recyclerview.widget.RecyclerView"));
		}};

		public WindowCallbackWrapper(Window.Callback cb) {
			this.callback = cb;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Only ACTION_UP is counted, so each press gives one event, and only while key events
			// are enabled.
			if (keyEventsEnabled && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				UserIdentity.addEventName("USERX_KEY_BACK");
			} else if (keyEventsEnabled && event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP) {
				UserIdentity.addEventName("USERX_KEY_HOME");
			}
			return this.callback == null ? false : this.callback.dispatchKeyEvent(event);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {

			return this.callback == null ? false : this.callback.dispatchKeyShortcutEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getActionMasked() & MotionEvent.ACTION_MASK;
			// Extracts the pointer index from the action bits, which matters for
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int id = event.getPointerId(index);

			if (action == MotionEvent.ACTION_MOVE) {
				// Movement is tracked on raw screen coordinates; the stored delta is only the step
				// since the previous move event.
				float newRawX = event.getRawX();
				float newRawY = event.getRawY();
				float scrollX = newRawX - lastRawX;
				float scrollY = newRawY - lastRawY;
				lastRawX = newRawX;
				lastRawY = newRawY;
				moving.set(true);
				deltaX = scrollX;
				deltaY = scrollY;
			} else {
				// Any non-move action that ends a move queues one redraw and sets the worker's
				// extra wait to 700 ms. With 2 fps, the worker then needs more than 1000 / 2 + 700
				// = 1200 ms since its last capture.
				long intervalSinceLastMove = 700;
				if (moving.get() && !scrollRenderingEnabled) {
					UserIdentity.this.redrawWorker.setExtraDelay(intervalSinceLastMove);
					moving.set(false);
					enqueueRedraw(activityRequest, redrawQueue, activityTracker.isKeyboardActive(), intervalSinceLastMove);
				}
				moving.set(false);
			}

			// Secondary pointers record window-relative x and y, while ACTION_DOWN below records
			// raw screen coordinates.
			if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() > index) {
				downEvents[id] = MotionEvent.obtain(TimeUtils.getElapsedRealtime(), TimeUtils.getElapsedRealtime(), event.getAction(), event.getX(index), event.getY(index), event.getMetaState());
				downTimes[id] = TimeUtils.getElapsedRealtime();
				// Each touch-down asks for a redraw so the screen is captured at the start of the
				// gesture.
				enqueueRedraw(activityRequest, redrawQueue, activityTracker.isKeyboardActive(), 0);
			}

			if (action == MotionEvent.ACTION_DOWN) {
				downEvents[id] = MotionEvent.obtain(TimeUtils.getElapsedRealtime(), TimeUtils.getElapsedRealtime(), event.getAction(), event.getRawX(), event.getRawY(), event.getMetaState());
				downTimes[id] = TimeUtils.getElapsedRealtime();
				enqueueRedraw(activityRequest, redrawQueue, activityTracker.isKeyboardActive(), 0);


			}
			if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() > index) {
				upEvents[id] = MotionEvent.obtain(TimeUtils.getElapsedRealtime(), TimeUtils.getElapsedRealtime(), event.getAction(), event.getX(index), event.getY(index), event.getMetaState());
				upTimes[id] = TimeUtils.getElapsedRealtime();

				try {
					ViewInfo info = new ViewInfo("", "", "", true, false, new ViewBounds(), -1);
					List<ScreenshotUtils.WindowInfo> windowInfos = ScreenshotUtils.getWindowInfos(UserIdentity.getCurrentActivity());
					// Hit-testing starts from the topmost window and moves down while the result
					// still reports unlabeled and unresponsive; each window is searched from its
					// content view.
					for (int i = windowInfos.size() - 1; i >= 0 && info.isUnlabeled() && info.isUnresponsive(); i--) {
						try {
							View decorView = windowInfos.get(i).getView();
							View contentView = decorView.findViewById(android.R.id.content);
							if (contentView != null) {
								info = hitTest(UserIdentity.getCurrentActivity(), contentView, event.getX(index), event.getY(index), contentView, "", false, -1);
							}
						} catch (Exception e) {
							Logger.error("get view 1", e);
						}
					}
					// Compares this pointer's up and down positions against clickSlop to choose
					// between a click and a swipe.
					if (Math.abs(upEvents[id].getX() - downEvents[id].getX()) < clickSlop && Math.abs(upEvents[id].getY() - downEvents[id].getY()) < clickSlop) {

						// put blocks only when touchQueue already holds 1000 records; errors while
						// recording are caught so the event still reaches the wrapped callback.
						touchQueue.put(new GestureRecord(activityRequest, GestureType.CLICK, downEvents[id], TimeUtils.getElapsedRealtime(), info, activityTracker.isKeyboardActive()));
						downEvents[id] = null;
					} else {
						touchQueue.put(new GestureRecord(activityRequest, GestureType.SWIPE, downEvents[id], upEvents[id], downTimes[id], upTimes[id], info, activityTracker.isKeyboardActive()));
						upEvents[id] = null;
						downEvents[id] = null;
					}
				} catch (Throwable e) {
					Logger.error("touch event", e);
				}
			}

			if (action == MotionEvent.ACTION_UP) {
				// The primary pointer lifting gets the same click-or-swipe treatment as
				// ACTION_POINTER_UP, using raw screen coordinates.
				upEvents[id] = MotionEvent.obtain(TimeUtils.getElapsedRealtime(), TimeUtils.getElapsedRealtime(), event.getAction(), event.getRawX(), event.getRawY(), event.getMetaState());
				upTimes[id] = TimeUtils.getElapsedRealtime();
				try {
					ViewInfo info = new ViewInfo("", "", "", true, false, new ViewBounds(), -1);
					List<ScreenshotUtils.WindowInfo> windowInfos = ScreenshotUtils.getWindowInfos(UserIdentity.getCurrentActivity());
					for (int i = windowInfos.size() - 1; i >= 0 && info.isUnlabeled() && info.isUnresponsive(); i--) {
						try {
							View decorView = windowInfos.get(i).getView();
							View contentView = decorView.findViewById(android.R.id.content);
							if (contentView != null) {
								info = hitTest(UserIdentity.getCurrentActivity(), contentView, event.getX(), event.getY(), contentView, "", false, -1);
							}
						} catch (Exception e) {
							Logger.error("get view 2", e);
						}
					}
					if (Math.abs(upEvents[id].getX() - downEvents[id].getX()) < clickSlop && Math.abs(upEvents[id].getY() - downEvents[id].getY()) < clickSlop) {

						touchQueue.put(new GestureRecord(activityRequest, GestureType.CLICK, downEvents[id], TimeUtils.getElapsedRealtime(), info, activityTracker.isKeyboardActive()));
						downEvents[id] = null;
					} else {
						touchQueue.put(new GestureRecord(activityRequest, GestureType.SWIPE, downEvents[id], upEvents[id], downTimes[id], upTimes[id], info, activityTracker.isKeyboardActive()));
						upEvents[id] = null;
						downEvents[id] = null;
					}
				} catch (Throwable e) {
					Logger.error("click event", e);
				}

			}

			// Forwarding comes after recording, so the app always receives the event no matter
			// what the recording did.
			return this.callback == null ? false : this.callback.dispatchTouchEvent(event);
		}

		private ViewInfo hitTest(Activity activity, View root, float x, float y, View highestClickableParent, String path, boolean scroll, int index) {
			// Depth-first search that tries children from last to first, so views drawn on top are
			// tested first. Any unlabeled child result is skipped. The first responsive labeled
			// child result is returned at once, and among unresponsive results the first one found
			// is kept. Only then is this view's own rectangle tested.
			ViewInfo result = new ViewInfo("", "", "", true, false, new ViewBounds(), -1);
			if (!root.isShown()) {
				return result;
			}

			if (root instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) root;
				int i;
				for (i = vg.getChildCount() - 1; i >= 0; --i) {
					// A clickable view becomes the target for its descendants and keeps the path
					// unchanged. A non-clickable view appends its simple class name to the path,
					// and the scroll flag stays set below any view matching scrollableClasses.
					ViewInfo childResult = hitTest(activity, vg.getChildAt(i), x, y, root.isClickable() ? root : highestClickableParent, root.isClickable() ? path : path + "." + root.getClass().getSimpleName(), scroll || isScrollable(root), root.isClickable() ? i : index);
					if (childResult.isUnlabeled()) {
						continue;
					}
					if (!childResult.isUnresponsive()) {
						return childResult;
					} else {
						if (result.isUnlabeled()) {
							result = childResult;
						}
					}
				}
			}

			int[] loc = new int[2];
			root.getLocationOnScreen(loc);

			Rect hitRect = new Rect(loc[0], loc[1], loc[0] + root.getWidth(), loc[1] + root.getHeight());

			View targetView = root.isClickable() ? root : highestClickableParent;
			// Unresponsive means that neither the view nor its clickable target is clickable or has
			// click listeners.
			boolean unresponsive = !(root.isClickable() || targetView.isClickable() || root.hasOnClickListeners() || targetView.hasOnClickListeners());

			if (hitRect.contains((int) x, (int) y)) {
				String title = "";
				String className = View.class.getName();
				// For sensitive views, the title stays empty and the class name stays generic.
				if (!isSensitiveView(root)) {

					if (root instanceof TextView) {
						title = ((TextView) root).getText().toString();
					}

					if (TextUtils.isEmpty(title)) {
						// When there is no text, the view's resource entry name is used, and that
						// lookup falls back to an empty string.
						title = getViewName(activity, root.getId());
					}

					className = targetView.getClass().getName();
				}

				if (result.isUnlabeled()) {
					targetView.getLocationOnScreen(loc);
					Rect targetRect = new Rect(loc[0], loc[1], loc[0] + targetView.getWidth(), loc[1] + targetView.getHeight());
					// The bounds reported are those of the clickable target, not of the leaf view
					// under the finger.
					result = new ViewInfo(path, className, title, unresponsive, scroll, new ViewBounds(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom), index);
				}
			}
			return result;
		}

		private boolean isSensitiveView(View view) {
			boolean result = false;
			for (WeakReference<View> viewRef : UserIdentity.getSensitiveViews()) {
				// Compares by identity; a cleared reference never matches.
				result |= viewRef.get() == view;
			}
			return result;
		}

		private boolean isScrollable(View view) {
			boolean result = false;
			for (Class<?> sc : scrollableClasses) {
				if (sc != null) {
					result |= sc.isInstance(view);
				}
			}
			return result;
		}

		private String getViewName(Activity activity, int id) {
			try {
				// Views without an id (View.NO_ID) skip the resource lookup, and any
				// lookup failure also returns an empty string.
				if (id == View.NO_ID) {
					return "";
				}
				return activity.getResources().getResourceEntryName(id);
			} catch (Throwable e) {
				return "";
			}

		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			return this.callback == null ? false : this.callback.dispatchTrackballEvent(event);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			return this.callback == null ? false : this.callback.dispatchGenericMotionEvent(event);
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			return this.callback == null ? false : this.callback.dispatchPopulateAccessibilityEvent(event);
		}

		@Override
		public View onCreatePanelView(int featureId) {
			return this.callback == null ? null : this.callback.onCreatePanelView(featureId);
		}

		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			return this.callback == null ? false : this.callback.onCreatePanelMenu(featureId, menu);
		}

		@Override
		public boolean onPreparePanel(int featureId, View v, Menu menu) {
			return this.callback == null ? false : this.callback.onPreparePanel(featureId, v, menu);
		}

		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			return this.callback == null ? false : this.callback.onMenuOpened(featureId, menu);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return this.callback == null ? false : this.callback.onMenuItemSelected(featureId, item);
		}

		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
			if (this.callback != null) {
				this.callback.onWindowAttributesChanged(attrs);
			}
		}

		@Override
		public void onContentChanged() {
			if (this.callback != null) {
				this.callback.onContentChanged();
			}
			Logger.info(">>>>>>onContentChanged", "onContentChanged");
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			Logger.info(">>>>>>", "ttest onfocus changed called");
			if (this.callback != null) {
				this.callback.onWindowFocusChanged(hasFocus);
			}
		}

		@Override
		public void onAttachedToWindow() {
			Logger.info(">>>>onAttachedToWindow1", "onAttachedToWindow");
			if (this.callback != null) {
				this.callback.onAttachedToWindow();
			}
		}

		@Override
		public void onDetachedFromWindow() {
			if (this.callback != null) {
				this.callback.onDetachedFromWindow();
			}
		}

		@Override
		public void onPanelClosed(int featureId, Menu menu) {
			if (this.callback != null) {
				this.callback.onPanelClosed(featureId, menu);
			}
		}

		@Override
		public boolean onSearchRequested() {
			return this.callback == null ? false : this.callback.onSearchRequested();

		}

		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			return false;
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			return this.callback == null ? null : this.callback.onWindowStartingActionMode(callback);
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			// The two-argument overload exists from API 23 (M), so older devices get null instead
			// of forwarding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return this.callback == null ? null : this.callback.onWindowStartingActionMode(callback, type);
			} else {
				return null;
			}
		}

		@Override
		public void onActionModeStarted(ActionMode mode) {
			if (this.callback != null) {
				this.callback.onActionModeStarted(mode);
			}
		}

		@Override
		public void onActionModeFinished(ActionMode mode) {
			if (this.callback != null) {
				this.callback.onActionModeFinished(mode);
			}
		}
	}

	public static void enqueueRedraw(ActivityRequest details, BlockingQueue queue, boolean isKeyboardActive, long delay) {
		try {
			// Drops the record instead of blocking once 100 or fewer slots remain. Example: with
			// 899 entries, 101 slots remain and the record is added; with 900 entries, 100 remain
			// and it is dropped.
			if (queue.remainingCapacity() > 100) {
				queue.put(new GestureRecord(details, GestureType.REDRAW, TimeUtils.getElapsedRealtime(), isKeyboardActive));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	class TouchSaver implements Runnable {
		private BlockingQueue<GestureRecord> queue = null;

		private String screenshotId = null;

		public TouchSaver(BlockingQueue queue) {
			this.queue = queue;
		}

		/**
		 * Loops forever on its own thread. A failure while saving one record is logged and the
		 * loop goes on; only an exception from take, such as an interruption, ends the thread.
		 */
		public void run() {
			try {
				while (true) {
					GestureRecord record = queue.take();
					try {
						if (record.getGestureType() == GestureType.CLICK) {
							requestCounter.addAndGet(1000000);
							FileStorage.saveClick(record.getActivityRequest().getUniqueId(), new SingleClickRequest(
										DeviceUtils.getScreenOrientation(getApplication()),
											getBatteryLevel(),
											record.getActivityRequest().getUniqueId(),
											record.getDownEvent().getX(),
											record.getDownEvent().getY(),
											screenshotId,
											record.getStartTime(),
											record.getViewInfo()
									));
							// The session record is saved again after each click so its stored
							// state matches the new click file.
							FileStorage.saveActivity(record.getActivityRequest());
						}

						if (record.getGestureType() == GestureType.SWIPE) {
							requestCounter.addAndGet(1000000000);
							// A swipe stores start and end coordinates plus both pointer times
							// taken in dispatchTouchEvent.
							FileStorage.saveSwipe(record.getActivityRequest().getUniqueId(), new SwipeRequest(
											DeviceUtils.getScreenOrientation(getApplication()),
											getBatteryLevel(),
											record.getActivityRequest().getUniqueId(),
											record.getDownEvent().getX(),
											record.getDownEvent().getY(),
											record.getUpEvent().getX(),
											record.getUpEvent().getY(),
											record.getStartTime(),
											record.getEndTime(),
											record.getViewInfo()
									));
							FileStorage.saveActivity(record.getActivityRequest());
						}
					} catch (Throwable e) {
						Logger.error("save task", e);
					}
				}
			} catch (Throwable e) {
				Logger.error("save task", e);
			}
		}
	}

	class RedrawWorker implements Runnable {
		private BlockingQueue<GestureRecord> queue = null;
		/**
		 * lastCapture is the elapsed-realtime stamp of the last capture attempt; extraDelay is an
		 * extra wait in milliseconds set after a move ends and cleared on the next capture.
		 */
		private AtomicLong lastCapture = new AtomicLong(0);
		private AtomicLong extraDelay = new AtomicLong(0);
		private AtomicBoolean screenshotSlow = new AtomicBoolean(false);

		public RedrawWorker(BlockingQueue queue) {
			this.queue = queue;
		}


		public void setExtraDelay(long extraDelay) {
			this.extraDelay.set(extraDelay);
		}

		private String lastImageName = "";
		private String lastImageHash = "";
		private GestureRecord lastEvent = null;

		/**
		 * Drains redrawQueue on its own thread and throttles captures, so a burst of redraw
		 * requests gives at most one screenshot per throttle interval.
		 */
		public void run() {
			try {
				while (true) {
					GestureRecord record = queue.take();
					try {
						AtomicLong ts = new AtomicLong(TimeUtils.getElapsedRealtime());
						int delay = 1000;

						if (record.getGestureType() == GestureType.CLICK) {
							// CLICK records get no delay and clear the extra wait.
							delay = 0;
							extraDelay.set(0);
						}

						lastEvent = record;


						long fps = UserIdentity.getFps() > 0 ? UserIdentity.getFps() : Preferences.getFps();

						// Integer division gives the minimum gap in milliseconds. Example: at 3
						// fps, 1000 / 3 = 333, so a capture needs more than 333 ms plus extraDelay
						// since the last one. The stored bytes must also stay under maxCacheBytes.
						if ((ts.get() - lastCapture.get() - extraDelay.get() > delay / fps) && FileStorage.getStorageSize() < UserIdentity.getMaxCacheBytes()) {

							// The timestamp is taken before capturing, so slow captures do not
							// push the next slot later.
							lastCapture = ts;
							extraDelay.set(0);
							Bitmap bitmap = ScreenshotCapturer.captureIfSafe(null, isKeyboardRenderingEnabled(), isTimeRenderingEnabled(), getVideoQuality(),
									screenshotSlow, manualRecordFlag, isRenderingInBackground(), isHideSecureWindow());

							if (bitmap != null) {
								// Redraws skip identical frames unless duplicates are allowed; the
								// last name and hash are passed in so saveScreenshot can compare
								// against them.
								boolean needUnique = record.getGestureType() == GestureType.REDRAW && !Preferences.isScreensCompareDisabled();
								final FileStorage.ImageInfo imageInfo = FileStorage.saveScreenshot(bitmap, needUnique, lastImageName, lastImageHash);
								// The pixels are released right after saving because the bitmap is
								// not used again.
								bitmap.recycle();
								if (imageInfo != null) {
									lastImageName = imageInfo.getName();
									lastImageHash = imageInfo.getHash();

									// Only images reported with a positive size are added to the
									// session's image list; the session record is saved either
									// way.
									if (imageInfo.getSize() > 0) {
										FileStorage.addImageData(record.getActivityRequest().getUniqueId(), new SingleImageRequest(
												DeviceUtils.getScreenOrientation(getApplication()),
												getBatteryLevel(),
												record.getActivityRequest().getUniqueId(),
												imageInfo.getName(),
												ts.get(),
												imageInfo.getSize()
										));
									}
									FileStorage.saveActivity(record.getActivityRequest());
								}


							}
						}

					} catch (Exception e) {
						Logger.error("save task", e);
					} catch (Throwable e) {
						Logger.error("save task", e);
					}
				}
			} catch (Throwable e) {
				Logger.error("save task", e);
			}
		}
	}

	public static void addNetworkType(NetworkType networkType) {
		// Network changes are recorded only once a session exists, as a non-cacheable event
		// triple.
		if (hasSession()) {
			addEventTriple("USERX_NETWORK_TYPE", "value", networkType.toString());
		}
	}

	public static void startManualRecord() {
		// The flag is stored before the preference check, so it is copied into new sessions even
		// when manual recording is disabled in preferences.
		manualRecordFlag = new AtomicBoolean(true);
		if (Preferences.isManualRecordingEnabled()) {
			UserIdentity.addEventName("USERX_MANUAL_VIDEO_RECORD_START");
			if (hasSession()) {
				activityRequest.setManualScreenRecording(true);
				if (instance != null)
					enqueueRedraw(activityRequest, instance.redrawQueue, instance.activityTracker.keyboardVisible, 100);
			}
		}
	}

	public static void stopManualRecord() {
		manualRecordFlag = new AtomicBoolean(false);
		if (Preferences.isManualRecordingEnabled()) {
			UserIdentity.addEventName("USERX_MANUAL_VIDEO_RECORD_STOP");
			if (hasSession()) activityRequest.setManualScreenRecording(false);
		}

	}

	public static boolean isFullVideoRecording() {
		return Preferences.isAutoRecordingEnabled();
	}

	private static void startUpload(Context context, String excludeSessionId, String googleAid, HashMap<ThirdPartyId, String> thirdPartyIds) {
		try {
			Intent uploadIntent = new Intent(context, UploadService.class);
			// The new session's id is passed as the one to exclude, together with the advertising
			// id and the third-party ids map.
			uploadIntent.putExtra("EXCLUDED_SESSION_ID", excludeSessionId);
			uploadIntent.putExtra("GOOGLE_AID", googleAid);
			uploadIntent.putExtra("THIRD_PARTY_IDS", thirdPartyIds);
			context.startService(uploadIntent);
		} catch (Exception e) {
			Logger.error(">>>upload", e);
		}
	}

	private static void startCrashUpload(Context context) {
		try {
			Intent uploadIntent = new Intent(context, UploadService.class);
			// Each upload flavour is a separate start of the same service, selected by its boolean
			// extra.
			uploadIntent.putExtra("UPLOAD_CRASH", true);
			context.startService(uploadIntent);
		} catch (Exception e) {
			Logger.error(">>>upload", e);
		}
	}

	private static void startAppEventUpload(Context context) {
		try {
			Intent uploadIntent = new Intent(context, UploadService.class);
			uploadIntent.putExtra("UPLOAD_APP_EVENT", true);
			context.startService(uploadIntent);
		} catch (Exception e) {
			Logger.error(">>>upload", e);
		}
	}

	private static void startIconUpload(Context context) {
		try {
			Intent uploadIntent = new Intent(context, UploadService.class);
			uploadIntent.putExtra("UPLOAD_ICON", true);
			context.startService(uploadIntent);
		} catch (Exception e) {
			Logger.error(">>>upload", e);
		}
	}

	private void startDownload(Context context) {

		try {
			Intent intent = new Intent(context, DownloadService.class);
			context.startService(intent);
		} catch (Exception e) {
			Logger.error(">>>download", e);
		}
	}

	public static String getSessionUrl() {
		// Null before any session exists, because there is no id to put in the URL.
		return hasSession() ? "https://console.sessionrec.example/console/videosessions/singleSession?activityId=" + activityRequest.getUniqueId() : null;
	}

	public static String getCrashUrl() {
		return SdkPaths.getConsoleUrl() + "console/crash/details?externalId=" + externalId + "&t=" + TimeUtils.getTrueTimeMillis();
	}

	public static String getDeviceSessionsUrl() {
		return SdkPaths.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + Preferences.getDeviceId();
	}

	public static void setFps(int fps) {
		UserIdentity.fps = fps;
	}

	public static long getFps() {
		return fps;
	}

	private static Class findClass(String className) {
		try {
			// Returns null for classes that are not present, so the map and scroll checks can test
			// for null instead of catching exceptions.
			return Class.forName(className);
		} catch (Exception e) {
			Logger.error(">>findClass", e.toString());
			return null;
		}
	}

	private void redraw() {
		try {
			// Skips only while a move is in progress and scroll rendering is off.
			if (!moving.get() || scrollRenderingEnabled) {
				Logger.error("onRedraw", "onRedraw");
				enqueueRedraw(activityRequest, redrawQueue, activityTracker.isKeyboardActive(), 0);
			}
		} catch (Exception e) {
			Logger.error("add task", e);
		}
	}

	public static int getContainerId() {
		return containerId;
	}

	public static View getMapView() {
		// A map view set directly takes precedence over a map fragment; the fragment gives a view
		// only while it is resumed.
		if (mapViewRef != null) return (View) mapViewRef.get();
		if (mapFragmentRef != null) return findMapView(mapFragmentRef.get());
		return null;
	}

	public static Object getGoogleMap() {
		return googleMap;
	}

	public static View getYandexMapView() {
		return (View) yandexMapView;
	}

	public static long getYandexMapDelay() {
		return yandexMapDelay;
	}

	public static boolean isYandexMapEnabled() {
		return yandexMapEnabled;
	}

	public static long getGoogleMapDelay() {
		return googleMapDelay;
	}

	public static boolean isGoogleMapEnabled() {
		return googleMapEnabled;
	}

	public static void addSensitiveView(View view) {
		// Removing first prevents duplicates and also prunes cleared references; a null argument
		// only prunes.
		removeSensitiveView(view);
		if (view != null) {
			sensitiveViews.add(new WeakReference<View>(view));
		}
	}

	public static void addSensitiveViews(View... view) {
		removeSensitiveViews(view);
		for (View v : view) {
			sensitiveViews.add(new WeakReference<View>(v));
		}
	}

	static void setVideoQuality(VideoQuality videoQuality_) {
		// The value is kept in memory and also persisted through Preferences.
		videoQuality = videoQuality_;
		Preferences.setVideoQuality(videoQuality.getValue());
	}

	public static void setVideoQualityLow() {
		videoQuality = VideoQuality.LOW;
		Preferences.setVideoQuality(VideoQuality.LOW.getValue());
	}

	public static void setVideoQualityMedium() {
		videoQuality = VideoQuality.MEDIUM;
		Preferences.setVideoQuality(VideoQuality.MEDIUM.getValue());
	}

	public static void setVideoQualityHigh() {
		videoQuality = VideoQuality.HIGH;
		Preferences.setVideoQuality(VideoQuality.HIGH.getValue());
	}

	public static long getMaxCacheBytes() {
		return maxCacheBytes;
	}

	public static void setMaxCacheBytes(long maxCacheBytes_) {
		// The limit is persisted as well; RedrawWorker reads the in-memory value through
		// getMaxCacheBytes.
		maxCacheBytes = maxCacheBytes_;
		Preferences.setMaxCacheBytes(maxCacheBytes_);
	}

	public static VideoQuality getVideoQuality() {
		return videoQuality;
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static void setBatteryLevel(int batteryLevel_) {
		batteryLevel = batteryLevel_;
	}

	public static void removeSensitiveView(View view) {
		// Removes by identity through the iterator, and also removes any references that have been
		// cleared.
		Iterator<WeakReference<View>> it = getSensitiveViews().iterator();
		while (it.hasNext()) {
			WeakReference<View> viewRef = it.next();
			View v = viewRef.get();
			if (v == null || v == view)
				it.remove();
		}
	}

	public static void removeSensitiveViews(View... view) {
		for (View v : view) {
			removeSensitiveView(v);
		}
	}

	public static Vector<WeakReference<View>> getSensitiveViews() {
		return  sensitiveViews;
	}

	public static Bitmap captureScreen() {
		// Captures whatever activity getCurrentActivity finds, so the call also refreshes
		// lastActivityTime.
		Activity activity = getCurrentActivity();
		return ScreenshotCapturer.captureScreen(activity);

	}

	public static boolean isTimeRenderingEnabled() {
		return timeRenderingEnabled;
	}
}

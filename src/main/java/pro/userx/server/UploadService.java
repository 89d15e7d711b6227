/*
 * Sends data the SDK stored on disk to the server as JSON POSTs: app events, crash reports, the
 * app icon, and recorded sessions with their clicks, swipes, screen names, client parameters and
 * screenshots. onCreate builds two TLS contexts from two bundled key stores, one for the regional
 * console endpoints and one for session uploads to the backup console URL. Each queued intent runs
 * onHandleIntent on the worker thread, and its extras pick which uploads run. All uploads except
 * app events also depend on the sending method or Wi-Fi and on the static shouldContinue flag.
 * Stored data is deleted only after a 200 reply with an OK status.
 */
package pro.userx.server;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

import pro.userx.R;
import pro.userx.SdkPaths;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ActivityStats;
import pro.userx.server.model.request.AppEventRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.request.UploadCrashRequest;
import pro.userx.server.model.request.UploadSessionRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;

import userx.DeviceUtils;
import userx.FileStorage;
import com.google.gson.Gson;
import userx.Logger;
import userx.Preferences;

public class UploadService extends IntentService {
    /**
     * Trust for the console endpoints used for app events, the icon and crashes. sessionSslContext
     * trusts the second key store and is used only by uploadSession. Either one stays null if
     * initSsl fails before assigning it, and the HTTPS branch that uses it then throws into that
     * method's catch.
     */
    private SSLContext sslContext;
    private SSLContext sessionSslContext;
    /**
     * Static and volatile, so a call to setShouldContinue from any thread is seen by the worker
     * thread. It is checked before the gated uploads start and before each attempt in the session
     * retry loop. Clearing it stops new attempts but not a request already being sent.
     */
    private static volatile boolean shouldContinue = true;

    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSsl();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These calls run before super.onStartCommand queues the intent, so they finish before
        // onHandleIntent can start for it. The returned start mode is IntentService's default.
        Preferences.init(UploadService.this);
        SdkPaths.getInstance(UploadService.this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Takes effect at the next check in onHandleIntent. The value is kept across intents until it
     * is set again.
     */
    public static void setShouldContinue(boolean sc) {
        shouldContinue = sc;
        Logger.info("shouldContinue", sc+ "");
    }

    /**
     * Each key store is loaded from its raw resource with a null password and gets its own trust
     * manager factory and TLS context. A failure at any step is printed, and any context not yet
     * assigned stays null.
     */
    private void initSsl() {
        try {
            InputStream trustStore = this.getResources().openRawResource(R.raw.console);
            InputStream serverStore = this.getResources().openRawResource(R.raw.all);

            String type = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(type);
            KeyStore keyStore2 = KeyStore.getInstance(type);
            keyStore.load(trustStore, null);
            keyStore2.load(serverStore, null);

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keyStore);

            TrustManagerFactory tmf2 = TrustManagerFactory.getInstance(algorithm);
            tmf2.init(keyStore2);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            sessionSslContext = SSLContext.getInstance("TLS");
            sessionSslContext.init(null, tmf2.getTrustManagers(), null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Every intent waits 5 seconds on the worker thread before anything is read or sent.
            // An interrupt here throws InterruptedException, which the catch below logs, ending
            // the run.
            TimeUnit.SECONDS.sleep(5);
            String excludedSessionId = null;
            String googleAid = "";
            // The session body carries the per-install device id as its external device id, while
            // the Api-Key header uses Preferences.getApiKey().
            String deviceId = Preferences.getDeviceId();
            boolean uploadCrash = false;
            boolean uploadIcon = false;
            boolean uploadAppEvent = false;
            Map<ThirdPartyId, String> thirdPartyIds = new HashMap<>();
            // With a null intent all three flags stay false, so the full crash-and-session path
            // runs with no excluded session and an empty googleAid. A missing extra makes
            // googleAid or thirdPartyIds null instead of these defaults.
            if (intent != null) {
                excludedSessionId = intent.getStringExtra("EXCLUDED_SESSION_ID");
                uploadCrash = intent.getBooleanExtra("UPLOAD_CRASH", false);
                uploadIcon = intent.getBooleanExtra("UPLOAD_ICON", false);
                uploadAppEvent = intent.getBooleanExtra("UPLOAD_APP_EVENT", false);
                googleAid = intent.getStringExtra("GOOGLE_AID");
                thirdPartyIds = (HashMap<ThirdPartyId, String>) intent.getSerializableExtra("THIRD_PARTY_IDS");
            }
            // App events are sent first, whatever the sending method, Wi-Fi state or
            // shouldContinue.
            if (uploadAppEvent) {
                uploadAppEvents();
            }
            // The remaining uploads need SendingMethod.ANY or a Wi-Fi connection. If neither
            // holds, or shouldContinue is false, control falls through to the log line below.
            if (Preferences.getSendingMethod() == SendingMethod.ANY || DeviceUtils.isWifiConnected(this)) {
                if (shouldContinue) {
                    // The flags pick one path in priority order: crashes only, else the icon only,
                    // else, when no app-event upload was asked for, crashes followed by every
                    // session. An intent with only UPLOAD_APP_EVENT set therefore sends nothing
                    // beyond the app events.
                    if (uploadCrash) {
                        uploadCrashes(excludedSessionId);
                    } else if (uploadIcon) {
                        uploadIcon();
                    } else if (!uploadAppEvent) {
                        uploadCrashes(excludedSessionId);
                        for (File f : FileStorage.listActivityFiles(excludedSessionId)) {
                            int result = 1;
                            int tries = 0;
                            // uploadActivity returns 0 when the session is done, 1 when
                            // screenshots remain for another batch and -1 on failure. Only
                            // failures count as tries, so a file is retried until it succeeds,
                            // fails five times or shouldContinue is cleared. For example, results
                            // 1, -1, 1, 0 give four calls, with tries ending at 1.
                            while (result != 0 && tries < 5 && shouldContinue) {
                                try {
                                    result = uploadActivity(f, googleAid, deviceId, thirdPartyIds);
                                } catch (Exception e) {
                                    result = -1;
                                    Logger.error("UploadService", e);
                                }
                                if (result < 0) tries++;
                            }
                        }
                    }
                    // Returning here skips the log below, so that log appears only when the
                    // network condition fails or the flag is cleared.
                    return;
                }
            }
            Logger.info("Uploading prohibited by settings or impossible at the moment");
        } catch (Exception e) {
            Logger.error("uploadData onHandleIntent", e);
        } catch (OutOfMemoryError e) {
            Logger.error("uploadData onHandleIntent", e);
        }
    }

    /**
     * Each crash file is tried up to five times until uploadCrashFile returns true. That method
     * returns true whenever it returns normally, so another attempt happens only when reading or
     * parsing the file throws before its own try. If listing the files throws, the pass ends with
     * an info-level log.
     */
    private void uploadCrashes(String excludedSessionId) {
        try {
            for (File f : FileStorage.listCrashFiles(excludedSessionId)) {
                boolean result = false;
                for (int tries = 0; !result && tries < 5; ++tries) {
                    try {
                        result = uploadCrashFile(f);
                    } catch (Exception e) {
                        Logger.error("UploadService", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.info(">>uploadc", "crash");
        }
    }

    /**
     * Only ever increased in this class, so it sums over every session uploaded by this service
     * instance. For example, 2 clicks, 1 swipe, 3 client params and 4 screen names add 2,000,000 +
     * 1,000,000,000 + 3 + 4,000 = 1,002,004,003.
     */
    long uploadWeight = 0;

    /**
     * Builds an AppEventRequest from this context and POSTs it to api/appevent under the regional
     * console URL. Errors are logged, and the method returns true on every path.
     */
    private boolean uploadAppEvents() {
        Logger.info("Upload app event");

        boolean result = true;

        AppEventRequest appEventRequest = new AppEventRequest(UploadService.this);

        Gson serializer = new Gson();
        try {

            StringBuilder urlString = new StringBuilder();
            Preferences.init(UploadService.this);
            urlString.append(SdkPaths.getRegionalConsoleUrl(Preferences.getApiKey())).append("api/appevent");
            URL url = new URL(urlString.toString());
            URLConnection urlConnection = url.openConnection();
            HttpURLConnection conn;

            if (urlConnection instanceof HttpsURLConnection) {
                conn = (HttpURLConnection) urlConnection;
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                conn = (HttpURLConnection) urlConnection;
            }

            conn.setRequestMethod("POST");
            // Both timeouts are 30 seconds, so a stalled server ends the request with an exception
            // that the catch below logs.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            Preferences.init(UploadService.this);
            conn.setRequestProperty("Api-Key", Preferences.getApiKey());
            conn.setRequestProperty("Sdk-Version", "149");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");

            conn.setDoInput(true);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(serializer.toJson(appEventRequest).getBytes("UTF-8"));
            out.flush();
            out.close();

            BaseApiResponse baseApiResponse;
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                baseApiResponse = serializer.fromJson(reader, BaseApiResponse.class);
            }

            Logger.info("Upload app event success");
        } catch (Exception e) {
            Logger.error("uploadData", e);
        } catch (OutOfMemoryError e) {
            Logger.error("uploadData", e);
        }

        return result;
    }


    /**
     * Renders the launcher icon into a bitmap, encodes it as PNG and then Base64, and POSTs it in
     * an UploadAppIconRequest to api/uploadAppIcon. Any failure, including a missing package, is
     * only logged.
     */
    private boolean uploadIcon() {
        Logger.info("Upload icon");

        boolean result = true;

        Gson serializer = new Gson();
        try {
            Drawable d = getPackageManager().getApplicationIcon(getPackageName());
            Bitmap bitmap = drawableToBitmap(d);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT
            // inserts line breaks into the encoded text.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String iconBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            UploadAppIconRequest uploadAppIconRequest = new UploadAppIconRequest(UploadService.this, iconBase64);

            StringBuilder urlString = new StringBuilder();
            Preferences.init(UploadService.this);
            urlString.append(SdkPaths.getRegionalConsoleUrl(Preferences.getApiKey())).append("api/uploadAppIcon");
            URL url = new URL(urlString.toString());
            URLConnection urlConnection = url.openConnection();
            HttpURLConnection conn;

            if (urlConnection instanceof HttpsURLConnection) {
                conn = (HttpURLConnection) urlConnection;
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                conn = (HttpURLConnection) urlConnection;
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            Preferences.init(UploadService.this);
            conn.setRequestProperty("Api-Key", Preferences.getApiKey());
            conn.setRequestProperty("Sdk-Version", "149");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");

            conn.setDoInput(true);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(serializer.toJson(uploadAppIconRequest).getBytes("UTF-8"));
            out.flush();
            out.close();

            BaseApiResponse baseApiResponse;
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                baseApiResponse = serializer.fromJson(reader, BaseApiResponse.class);
            }

            Logger.info("Upload icon success");
        } catch (Exception e) {
            Logger.error("uploadData", e);
        } catch (OutOfMemoryError e) {
            Logger.error("uploadData", e);
        }

        return result;
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is when present; any other drawable is drawn
     * onto a new ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as colors reporting -1, get a 1x1 bitmap, so
        // createBitmap never receives a non-positive size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas before draw, because a drawable paints only inside its
        // bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Resolves the session id for one activity file and passes uploadSession's 0, 1 or -1 result
     * straight back to the retry loop. A null first line makes toString throw, which that loop
     * counts as a failed try.
     */
    private int uploadActivity(File f, String googleAid, String externalDeviceId, Map<ThirdPartyId, String> thirdPartyIdRequests) {
        Object firstLine = FileStorage.readFirstLine(f);
        String uniqueId;
        Gson serializer = new Gson();
        // Gson returns null for empty input, which is what sends control to the file-name branch
        // below.
        ActivityRequest activityRequest = serializer.fromJson(firstLine.toString(), ActivityRequest.class);
        if (activityRequest == null) {
            // If the first line is empty, the id is taken from the file name. For example,
            // "activity42.txt" becomes "42". The unescaped dot matches any character.
            uniqueId = f.getName().replaceAll("^activity|.txt$", "");
        } else {
            uniqueId = activityRequest.getUniqueId();
        }
        return uploadSession(uniqueId, googleAid, externalDeviceId, thirdPartyIdRequests);
    }

    /**
     * Reads each line of the crash file as one SingleCrashRequest and sends them together to
     * api/uploadCrash. The file is deleted only on a 200 reply with status OK; any other outcome
     * keeps it for a later pass.
     */
    private boolean uploadCrashFile(File f) {
        Logger.info("Upload crash");

        boolean result = true;

        UploadCrashRequest uploadCrashRequest = new UploadCrashRequest(UploadService.this);

        List<String> crashesString = FileStorage.readLines(f);
        Gson serializer = new Gson();
        for (String s : crashesString) {
            // A malformed line throws here, outside the try below, so the exception reaches
            // uploadCrashes and counts as a failed attempt.
            uploadCrashRequest.crashes.add(serializer.fromJson(s, SingleCrashRequest.class));
        }

        try {
            StringBuilder urlString = new StringBuilder();
            Preferences.init(UploadService.this);
            urlString.append(SdkPaths.getRegionalConsoleUrl(Preferences.getApiKey())).append("api/uploadCrash");
            URL url = new URL(urlString.toString());

            URLConnection urlConnection = url.openConnection();
            HttpURLConnection conn;

            if (urlConnection instanceof HttpsURLConnection) {
                conn = (HttpURLConnection) urlConnection;
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                conn = (HttpURLConnection) urlConnection;
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            Preferences.init(UploadService.this);
            conn.setRequestProperty("Api-Key", Preferences.getApiKey());
            conn.setRequestProperty("Sdk-Version", "149");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");

            conn.setDoInput(true);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(serializer.toJson(uploadCrashRequest).getBytes("UTF-8"));
            out.flush();
            out.close();

            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                BaseApiResponse serverResponse = serializer.fromJson(reader, BaseApiResponse.class);
                if (serverResponse.status.getValue() == Status.OK.getValue()) {
                    FileStorage.deleteFile(f);
                }
            }

            Logger.info("Upload crash success");
        } catch (Exception e) {
            Logger.error("uploadData", e);
        } catch (OutOfMemoryError e) {
            Logger.error("uploadData", e);
        }

        return result;
    }

    /**
     * Collects everything stored under one session id into one UploadSessionRequest and POSTs it
     * to api/uploadSession under the backup console URL. Returns 0 when done or when the id is
     * empty, 1 when screenshots were held back for another batch, and -1 only when sending throws.
     * A non-200 code or a non-OK status also returns 0, so the caller stops retrying while the
     * stored data stays on disk.
     */
    private int uploadSession(String uniqueId, String googleAid, String externalDeviceId, Map<ThirdPartyId, String> thirdPartyIdRequests) {
        Logger.info("Upload session");

        int result = 0;

        if (TextUtils.isEmpty(uniqueId)) {
            return result;
        }

        Gson serializer = new Gson();

        // The body carries the per-install device id, while the header uses the account key.
        UploadSessionRequest uploadSessionRequest = new UploadSessionRequest(UploadService.this, googleAid, "2.7.3", externalDeviceId, thirdPartyIdRequests);

        List<String> clicksString = FileStorage.readClicks(uniqueId);
        List<String> imagesString = FileStorage.readImages(uniqueId);
        List<String> swipesString = FileStorage.readSwipes(uniqueId);
        List<String> imagesOverflowString = new LinkedList<>();

        // Each record type adds to its own decimal digit group of the weight counter
        for (String s : clicksString) {
            uploadWeight += 1000000;
            uploadSessionRequest.clicks.add(serializer.fromJson(s, SingleClickRequest.class));
        }

        for (String s : swipesString) {
            uploadWeight += 1000000000;
            uploadSessionRequest.swipes.add(serializer.fromJson(s, SwipeRequest.class));
        }
        List<String> clientParamsString = FileStorage.readClientParams(uniqueId);
        for (String s : clientParamsString) {
            uploadWeight += 1;
            uploadSessionRequest.clientParams.add(serializer.fromJson(s, ClientParamsRequest.class));
        }
        List<String> screenNameStrings = FileStorage.readScreenNames(uniqueId);
        for (String s : screenNameStrings) {
            uploadWeight += 1000;
            uploadSessionRequest.screenNames.add(serializer.fromJson(s, ScreenNameRequest.class));
        }
        // Images past 1 MB of encoded data are kept for a later upload
        int dataSize = 0;
        for (int i = 0; i < imagesString.size(); ++i) {
            String s = imagesString.get(i);

            // The check runs before each image is added, so the image that crosses the limit is
            // still sent. For example, with encoded sizes 600,000, 600,000 and 300,000, the total
            // goes 0, 600,000, 1,200,000, and the third image is held back.
            if (dataSize < 1024 * 1024) {
                try {
                    // An image whose record or screenshot can't be read is skipped silently and
                    // added to neither the request nor the overflow list.
                    SingleImageRequest singleImageRequest = serializer.fromJson(s, SingleImageRequest.class);
                    singleImageRequest.base64 = FileStorage.encodeFileBase64(SdkPaths.getScreenshotsDirectory() + "/" + singleImageRequest.uniqueId + ".jpg");
                    uploadSessionRequest.images.add(singleImageRequest);
                    dataSize += singleImageRequest.getBase64Length();
                } catch (Exception ex) {

                }
            } else {
                imagesOverflowString.add(s);
            }
        }

        Logger.info("uploadData size", dataSize + "<");


        // The activity record is attached only when it parses and has start times. Its stats count
        // every stored image, including those held back, along with clicks, swipes and client
        // params.
        ActivityRequest activityRequest = serializer.fromJson(FileStorage.readActivity(uniqueId).toString(), ActivityRequest.class);
        if (activityRequest != null && activityRequest.getStartTimes() != null) {
            activityRequest.setStats(new ActivityStats(imagesString.size(), clicksString.size(), swipesString.size(), clientParamsString.size()));
            uploadSessionRequest.activities.add(activityRequest);
        }

        HttpURLConnection conn;

        try {
            StringBuilder urlString = new StringBuilder();
            // Sessions go to the backup console URL rather than the regional one, using
            // sessionSslContext and its second key store.
            urlString.append(SdkPaths.getBackupConsoleUrl()).append("api/uploadSession");
            URL url = new URL(urlString.toString());
            URLConnection urlConnection = url.openConnection();

            if (urlConnection instanceof HttpsURLConnection) {
                conn = (HttpURLConnection) urlConnection;
                ((HttpsURLConnection) conn).setSSLSocketFactory(sessionSslContext.getSocketFactory());
            } else {
                conn = (HttpURLConnection) urlConnection;
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            Preferences.init(UploadService.this);
            conn.setRequestProperty("Api-Key", Preferences.getApiKey());
            conn.setRequestProperty("Sdk-Version", "149");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");
            conn.setDoInput(true);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(serializer.toJson(uploadSessionRequest).getBytes("UTF-8"));
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                BaseApiResponse serverResponse = serializer.fromJson(reader, BaseApiResponse.class);
                // Only an OK reply deletes local data: first the screenshots actually sent, then
                // the clicks, swipes, client params and screen names.
                if (serverResponse.status.getValue() == Status.OK.getValue()) {
                    for (SingleImageRequest s : uploadSessionRequest.images) {
                        FileStorage.deleteScreenshot(s.uniqueId);
                    }
                    FileStorage.clearClicks(uniqueId);
                    FileStorage.clearSwipes(uniqueId);
                    FileStorage.clearClientParams(uniqueId);
                    FileStorage.clearScreenNames(uniqueId);

                    // With nothing held back, the session's image list and activity are cleared
                    // too. Otherwise the held-back image records are saved back and the activity
                    // is rewritten from uniqueId and three nulls, and result 1 tells the caller to
                    // call again for the next batch.
                    if (imagesOverflowString.size() == 0) {
                        FileStorage.clearImages(uniqueId);
                        FileStorage.clearActivity(uniqueId);
                    } else {
                        FileStorage.saveImages(uniqueId, imagesOverflowString);
                        FileStorage.saveActivityData(uniqueId, new ActivityRequest(uniqueId, null, null, null));
                        result = 1;
                    }

                } else {
                    Logger.errorWithTag("UserX", serializer.toJson(serverResponse));
                }
            } else {
                // A non-200 code is only logged; result stays 0.
                Logger.error("Upload error " + responseCode);
            }
            Logger.info("Upload session success");
        } catch (Exception e) {
            // Only exceptions and OutOfMemoryError give -1, which the caller counts as a failed
            // try.
            Logger.error("uploadData", e);
            result = -1;
        } catch (OutOfMemoryError e) {
            Logger.error("uploadData", e);
            result = -1;
        }

        // The storage size is read and logged after every attempt that reaches this point,
        // whatever its result.
        long size = FileStorage.getStorageSize();
        Logger.info("folder size", size + "<");
        return result;
    }
}

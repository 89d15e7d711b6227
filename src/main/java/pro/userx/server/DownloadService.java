/*
 * Fetches the SDK's remote settings from the server and stores them through Preferences. onCreate
 * builds a TLS context that trusts a key store bundled as a raw resource. Each start queues an
 * intent, and the IntentService worker thread then runs downloadConfigs. That method POSTs a JSON
 * ClientConfigsRequest to api/getConfigs under the regional console URL. A 200 reply is parsed
 * into ClientConfigApiResponse, and its status and error code decide whether the returned flags
 * are copied into Preferences or the account is marked inactive. Every failure is logged and
 * swallowed, so a failed fetch leaves the stored settings as they were.
 */
package pro.userx.server;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import pro.userx.R;
import pro.userx.SdkPaths;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.Status;

import userx.DeviceUtils;
import com.google.gson.Gson;
import userx.Logger;
import userx.Preferences;
import userx.TimeUtils;

public class DownloadService extends IntentService {

    /**
     * Built once per service instance in onCreate and reused for every HTTPS request. It stays
     * null if initSsl fails; the HTTPS branch in downloadConfigs then throws, and that catch only
     * logs the fetch.
     */
    private SSLContext sslContext;
    private TrustManagerFactory tmf;

    public DownloadService() {
        super("DownloadService");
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

    /**
     * Loads the bundled key store with a null password and builds a TLS context whose trust
     * managers come only from that store, not from the platform defaults. Any failure is printed
     * and leaves sslContext null.
     */
    private void initSsl() {
        try {
            InputStream trustStore = this.getResources().openRawResource(R.raw.console);
            InputStream serverStore = this.getResources().openRawResource(R.raw.all);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(trustStore, null);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand queues the intent for the worker thread before the calls below run,
        // so the worker may start first. downloadConfigs calls Preferences.init again on its own
        // thread.
        super.onStartCommand(intent, flags, startId);
        Preferences.init(DownloadService.this);
        SdkPaths.getInstance(DownloadService.this);
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent. onHandleIntent ignores the intent, so that case still runs a fetch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            downloadConfigs();
        } catch (Exception e) {
            Logger.error("DownloadService", e);
        }
    }

    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates every check to the platform's default hostname verifier.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private void downloadConfigs() {
        Logger.info("Download configs");
        Gson serializer = new Gson();
        try {
            StringBuilder urlString = new StringBuilder();
            Preferences.init(DownloadService.this);
            // The base URL is chosen from the API key, and the path is appended with no separator,
            // so the base must end with a slash.
            urlString.append(SdkPaths.getRegionalConsoleUrl(Preferences.getApiKey())).append("api/getConfigs");
            URL url = new URL(urlString.toString());
            URLConnection urlConnection = url.openConnection();
            HttpURLConnection conn;

            // Only HTTPS connections get the bundled-trust socket factory; an http URL is sent
            // without TLS.
            if (urlConnection instanceof HttpsURLConnection) {
                conn = (HttpURLConnection) urlConnection;
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                conn = (HttpURLConnection) urlConnection;
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            Preferences.init(DownloadService.this);
            conn.setRequestProperty("Api-Key", Preferences.getApiKey());
            conn.setRequestProperty("Sdk-Version", "149");
            // Output must be enabled before connect() so that getOutputStream accepts the JSON
            // body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");
            conn.setDoInput(true);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            // The body is the JSON of a ClientConfigsRequest built from this service's context,
            // encoded as UTF-8 to match the Content-Type.
            out.write(serializer.toJson(new ClientConfigsRequest(DownloadService.this)).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Any other status code skips parsing and changes no stored setting, but the success
            // message below is still logged.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                ClientConfigApiResponse clientConfigApiResponse = serializer.fromJson(reader, ClientConfigApiResponse.class);
                // Statuses are compared by their numeric value, not by enum identity.
                if (clientConfigApiResponse.status.getValue() == Status.OK.getValue()) {
                    Preferences.setAutoRecordingEnabled(clientConfigApiResponse.data.allowSaveVideo);
                    Preferences.setMaxSessionIdleMillis(clientConfigApiResponse.data.maxSessionIdleMillis);
                    Preferences.setFps(clientConfigApiResponse.data.fps);
                    Preferences.setSendingMethod(clientConfigApiResponse.data.sendingMethod);
                    Preferences.setCrashlyticsEnabled(clientConfigApiResponse.data.crashlyticsEnabled);
                    Preferences.setGoogleAnalyticsEnabled(clientConfigApiResponse.data.googleAnalyticsEnabled);
                    Preferences.setNeedToUploadAppIcon(clientConfigApiResponse.data.needToUploadAppIcon);
                    Preferences.setAllowRecordSession(clientConfigApiResponse.data.allowRecordSession);
                    Preferences.setManualRecordingEnabled(clientConfigApiResponse.data.manualVideoRecordEnabled);
                    Preferences.setDebugLoggingEnabled(clientConfigApiResponse.data.debug);
                    Preferences.setScreensCompareDisabled(clientConfigApiResponse.data.screensCompareDisabled);
                    // An OK reply clears any recorded inactivity by zeroing the inactive period
                    // and marking the account active.
                    Preferences.setInactiveMillis(0L);
                    Preferences.setAccountActive(true);
                } else if (clientConfigApiResponse.errorCode == ErrorCode.ACCOUNT_INACTIVE) {
                    Logger.errorWithTag("UserX", serializer.toJson(clientConfigApiResponse));
                    Preferences.setInactiveMillis(clientConfigApiResponse.data.millis);
                    Preferences.setInactiveSinceMillis(TimeUtils.getSystemTimeMillis());
                    Preferences.setAppVersionCode(DeviceUtils.getAppVersionCode(DownloadService.this));
                    Preferences.setAccountActive(false);
                }
                else if (clientConfigApiResponse.errorCode != ErrorCode.OTHER_ERROR) {
                    Logger.errorWithTag("UserX", serializer.toJson(clientConfigApiResponse));
                    Preferences.setAccountActive(false);
                }
            }
            Logger.info("Download configs success");
        } catch (Exception e) {
            Logger.error("downloadData", e);
        } catch (OutOfMemoryError e) {
            Logger.error("downloadData", e);
        }
    }
}

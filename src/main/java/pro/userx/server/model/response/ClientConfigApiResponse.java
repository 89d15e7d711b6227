/*
 * Gson model of the console's client configuration, which adds a data block to the status and
 * error code. Each field is bound by @SerializedName, so Java names may change but the JSON keys
 * must not.
 */
package pro.userx.server.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * The console's client configuration; on ACCOUNT_INACTIVE only millis, the block period, is set.
 */
public class ClientConfigApiResponse extends BaseApiResponse {
    @SerializedName("data")
    public Data data;

    /**
     * Keys that are absent from the JSON leave their fields at the Java defaults, which are false,
     * 0 or null.
     */
    public static class Data {
        @SerializedName("allowSaveVideo")
        public boolean allowSaveVideo;
        @SerializedName("maxSessionIdleMillis")
        public long maxSessionIdleMillis;
        @SerializedName("fps")
        public int fps;
        @SerializedName("sendingMethod")
        public SendingMethod sendingMethod;
        @SerializedName("crashlyticsEnabled")
        public boolean crashlyticsEnabled;
        @SerializedName("googleAnalyticsEnabled")
        public boolean googleAnalyticsEnabled;
        @SerializedName("needToUploadAppIcon")
        public boolean needToUploadAppIcon;
        @SerializedName("allowRecordSession")
        public boolean allowRecordSession;
        @SerializedName("manualVideoRecordEnabled")
        public boolean manualVideoRecordEnabled;
        @SerializedName("debug")
        public boolean debug;
        @SerializedName("screensCompareDisabled")
        public boolean screensCompareDisabled;
        /**
         * AccountBlockTest expects 3600000 here for its inactive key, which is one hour.
         */
        @SerializedName("millis")
        public long millis;
    }
}

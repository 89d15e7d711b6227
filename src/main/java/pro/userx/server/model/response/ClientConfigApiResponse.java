package pro.userx.server.model.response;

import userx.JsonName;

/**
 * The console's client configuration; on ACCOUNT_INACTIVE only millis, the block period, is set.
 */
public class ClientConfigApiResponse extends BaseApiResponse {
    @JsonName(name = "data")
    public Data data;

    public static class Data {
        @JsonName(name = "allowSaveVideo")
        public boolean allowSaveVideo;
        @JsonName(name = "maxSessionIdleMillis")
        public long maxSessionIdleMillis;
        @JsonName(name = "fps")
        public int fps;
        @JsonName(name = "sendingMethod")
        public SendingMethod sendingMethod;
        @JsonName(name = "crashlyticsEnabled")
        public boolean crashlyticsEnabled;
        @JsonName(name = "googleAnalyticsEnabled")
        public boolean googleAnalyticsEnabled;
        @JsonName(name = "needToUploadAppIcon")
        public boolean needToUploadAppIcon;
        @JsonName(name = "allowRecordSession")
        public boolean allowRecordSession;
        @JsonName(name = "manualVideoRecordEnabled")
        public boolean manualVideoRecordEnabled;
        @JsonName(name = "debug")
        public boolean debug;
        @JsonName(name = "screensCompareDisabled")
        public boolean screensCompareDisabled;
        @JsonName(name = "millis")
        public long millis;
    }
}

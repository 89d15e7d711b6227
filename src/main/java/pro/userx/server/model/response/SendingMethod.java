package pro.userx.server.model.response;

/**
 * Which network sessions may be uploaded on.
 */
public enum SendingMethod {
    ANY,
    WIFI_ONLY
}

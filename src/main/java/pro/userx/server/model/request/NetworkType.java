/*
 * Network kinds that Gson writes under their constant names. fromValue maps null to NONE and the
 * exact strings WIFI and MOBILE to those constants. Any other text, including "NONE" or a
 * lowercase "wifi", becomes UNKNOWN.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public enum NetworkType {
    @SerializedName("UNKNOWN")
    UNKNOWN("UNKNOWN"),
    @SerializedName("NONE")
    NONE("NONE"),
    @SerializedName("WIFI")
    WIFI("WIFI"),
    @SerializedName("MOBILE")
    MOBILE("MOBILE");

    private final String value;

    NetworkType(String text) {
        this.value = text;
    }

    public static NetworkType fromValue(String text) {
        if (text == null) {
            return NONE;
        }
        if (text.equals(WIFI.name())) {
            return WIFI;
        }
        if (text.equals(MOBILE.name())) {
            return MOBILE;
        }
        return UNKNOWN;
    }
}

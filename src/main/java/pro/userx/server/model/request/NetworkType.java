package pro.userx.server.model.request;

import userx.JsonName;

/**
 * JSON names match the constant names; value mirrors the name and is never read here.
 */
public enum NetworkType {
    @JsonName(name = "UNKNOWN")
    UNKNOWN("UNKNOWN"),
    @JsonName(name = "NONE")
    NONE("NONE"),
    @JsonName(name = "WIFI")
    WIFI("WIFI"),
    @JsonName(name = "MOBILE")
    MOBILE("MOBILE");

    private final String value;

    NetworkType(String text) {
        this.value = text;
    }

    /**
     * null maps to NONE, an exact case-sensitive "WIFI" or "MOBILE" maps to that type, and
     * anything else, even "NONE", maps to UNKNOWN.
     */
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

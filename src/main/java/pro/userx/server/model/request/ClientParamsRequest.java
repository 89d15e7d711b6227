/*
 * Event that records a client parameter: firstArg, plus an optional map of string pairs in
 * secondArg, on top of the BaseEventRequest fields. The four constructors differ only in how
 * secondArg is set: left null, taken as given, filled with one pair, or filled from entries.
 */
package pro.userx.server.model.request;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * firstArg with an optional string map; enabled has no SerializedName and goes under its own name.
 */
public class ClientParamsRequest extends BaseEventRequest {
    @SerializedName("firstArg")
    public String firstArg;
    @SerializedName("secondArg")
    public HashMap<String, String> secondArg;
    public boolean enabled = false;

    /**
     * secondArg stays null here, so under Gson's default settings it is left out of the JSON.
     */
    public ClientParamsRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, String firstArg) {
        super(screenOrientation, batteryLevel, activityId);
        this.firstArg = firstArg;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show up in this
     * request.
     */
    public ClientParamsRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, String firstArg, HashMap<String, String> secondArg) {
        super(screenOrientation, batteryLevel, activityId);
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Builds a one-entry map through an anonymous HashMap subclass whose initializer block puts
     * the key and value.
     */
    public ClientParamsRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, String firstArg, final String key, final String value) {
        super(screenOrientation, batteryLevel, activityId);
        this.firstArg = firstArg;
        this.secondArg = new HashMap<String, String>() {{
            put(key, value);
        }};
    }

    /**
     * Copies each entry into a new HashMap, so a repeated key keeps its last value. With no
     * entries, secondArg is an empty map rather than null.
     */
    @SafeVarargs
    public ClientParamsRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, String firstArg, Map.Entry<String, String>... entries) {
        super(screenOrientation, batteryLevel, activityId);
        this.firstArg = firstArg;
        this.secondArg = new HashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            this.secondArg.put(
                    entry.getKey(), entry.getValue()
            );
        }
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package pro.userx.server.model.request;

import pro.userx.UserIdentity;

import userx.JsonName;
import userx.TimeUtils;

/**
 * Common fields for events; the user id and tick are read at construction time, so subclasses that
 * take a tick overwrite it afterwards.
 */
public class BaseEventRequest {
    @JsonName(name = "screenOrientation")
    public ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;
    @JsonName(name = "batteryLevel")
    public float batteryLevel;
    @JsonName(name = "userId")
    public String userId;
    @JsonName(name = "activityId")
    public String activityId;
    @JsonName(name = "tick")
    public long tick;

    public BaseEventRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId) {
        this.batteryLevel = batteryLevel;
        this.screenOrientation = screenOrientation;
        this.userId = UserIdentity.getAppKey();
        this.activityId = activityId;
        this.tick = TimeUtils.getElapsedRealtime();
    }
}

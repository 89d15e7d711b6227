/*
 * Shared fields for user-interaction events: orientation, battery level, activity id, the current
 * user id from UserIdentity, and a tick from TimeUtils.getElapsedRealtime(). All of them are
 * captured when the constructor runs. Subclasses such as click and image requests overwrite tick
 * with a time passed in.
 */
package pro.userx.server.model.request;

import pro.userx.UserIdentity;

import com.google.gson.annotations.SerializedName;
import userx.TimeUtils;

public class BaseEventRequest {
    @SerializedName("screenOrientation")
    public ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;
    @SerializedName("batteryLevel")
    public float batteryLevel;
    @SerializedName("userId")
    public String userId;
    @SerializedName("activityId")
    public String activityId;
    @SerializedName("tick")
    public long tick;

    public BaseEventRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId) {
        this.batteryLevel = batteryLevel;
        this.screenOrientation = screenOrientation;
        this.userId = UserIdentity.getUserId();
        this.activityId = activityId;
        this.tick = TimeUtils.getElapsedRealtime();
    }
}

/*
 * Snapshot of three clocks, all read by the field initializers when the object is created: device
 * wall time, a synced time that may be null, and an elapsed-realtime tick.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;
import userx.TimeUtils;

public class Times {
    @SerializedName("deviceTime")
    private long deviceTime = TimeUtils.getSystemTimeMillis();
    @SerializedName("syncTime")
    private Long syncTime = TimeUtils.getTrueTimeMillisOrNull();
    @SerializedName("tick")
    private long tick = TimeUtils.getElapsedRealtime();

    public long getTick() {
        return tick;
    }
}

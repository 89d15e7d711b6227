/*
 * Gson-mapped record of one activity span, holding a generated unique id, counters in
 * ActivityStats, and start and end Times snapshots. create() takes both snapshots when it builds
 * the object. resetEndTimes() later replaces only the end snapshot, so startTimes keeps its first
 * readings. manualScreenRecording is false until it is set.
 */
package pro.userx.server.model.request;

import userx.DeviceUtils;
import com.google.gson.annotations.SerializedName;

public class ActivityRequest {
    @SerializedName("stats")
    private ActivityStats stats;
    @SerializedName("startTimes")
    private Times startTimes;
    @SerializedName("endTimes")
    private Times endTimes;
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("manualScreenRecording")
    private boolean manualScreenRecording;

    /**
     * Leaves every field at its default; Gson can use this constructor when reading the type.
     */
    private ActivityRequest() {

    }

    public static ActivityRequest create() {
        return new ActivityRequest(
                DeviceUtils.generateUuid(),
                new ActivityStats(),
                new Times(),
                new Times()
        );
    }

    public ActivityRequest(String uniqueId, ActivityStats stats, Times startTimes, Times endTimes) {
        this.uniqueId = uniqueId;
        this.stats = stats;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * A new Times re-reads deviceTime, syncTime and tick from TimeUtils at the moment of this
     * call.
     */
    public void resetEndTimes() {
        endTimes = new Times();
    }

    public void setStats(ActivityStats activityStats) {
        this.stats = activityStats;
    }

    public Times getStartTimes() {
        return startTimes;
    }

    public void setManualScreenRecording(boolean manualScreenRecording) {
        this.manualScreenRecording = manualScreenRecording;
    }
}

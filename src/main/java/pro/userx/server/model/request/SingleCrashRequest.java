/*
 * One crash report: the log text, an external id, and a timestamp from
 * TimeUtils.getTrueTimeMillis() taken at construction. Equality and hash depend on crashLog alone.
 * Two reports with the same log but different ids or times are therefore equal, and a HashSet
 * keeps only one of them.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;
import userx.TimeUtils;

public class SingleCrashRequest {
    @SerializedName("crashLog")
    public String crashLog;
    @SerializedName("externalId")
    public String externalId;
    @SerializedName("timestamp")
    public long timestamp;

    public SingleCrashRequest(String crashLog, String externalId) {
        this.crashLog = crashLog;
        this.externalId = externalId;
        this.timestamp = TimeUtils.getTrueTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleCrashRequest that = (SingleCrashRequest) o;
        return crashLog.equals(that.crashLog);
    }

    @Override
    public int hashCode() {
        return crashLog.hashCode();
    }

    public class Builder {

    }
}

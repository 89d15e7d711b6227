/*
 * Screenshot event identified by uniqueId, with a size and a passed-in tick that replaces the
 * base-class tick; the constructor leaves base64 null.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public class SingleImageRequest extends BaseEventRequest {
    @SerializedName("base64")
    public String base64;
    @SerializedName("uniqueId")
    public String uniqueId;
    @SerializedName("size")
    public long size;

    public SingleImageRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, String uniqueId, long tick, long size) {
        super(screenOrientation, batteryLevel, activityId);
        this.uniqueId = uniqueId;
        this.tick = tick;
        this.size = size;
    }

    /**
     * Equality and hash use uniqueId only, so sets or lists searched with equals treat two images
     * with the same id as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleImageRequest that = (SingleImageRequest) o;
        return uniqueId.equals(that.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    /**
     * Returns 0 while base64 is null; otherwise returns its character count.
     */
    public int getBase64Length() {
        return base64 == null ? 0 : base64.length();
    }

    public class Builder {

    }
}

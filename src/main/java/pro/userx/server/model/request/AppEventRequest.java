/*
 * Request with the BaseApiRequest device and app fields plus an event field fixed at
 * BECOME_ACTIVE, which has no setter.
 */
package pro.userx.server.model.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class AppEventRequest extends BaseApiRequest {
    @SerializedName("event")
    private AppEventType eventType = AppEventType.BECOME_ACTIVE;

    public AppEventRequest(Context context) {
        super(context);
    }
}

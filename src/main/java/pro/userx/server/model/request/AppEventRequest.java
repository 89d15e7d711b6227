package pro.userx.server.model.request;

import android.content.Context;

import userx.JsonName;

/**
 * Sends device and app context together with the event type, which always starts as BECOME_ACTIVE.
 */
public class AppEventRequest extends BaseApiRequest {
    @JsonName(name = "event")
    private AppEventType eventType = AppEventType.BECOME_ACTIVE;

    public AppEventRequest(Context context) {
        super(context);
    }
}

/*
 * Event types that Gson writes under their own names; BECOME_ACTIVE is the only value.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public enum AppEventType {
    @SerializedName("BECOME_ACTIVE")
    BECOME_ACTIVE
}

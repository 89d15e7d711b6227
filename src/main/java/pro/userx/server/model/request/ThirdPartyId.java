/*
 * Keys for third-party ids in the thirdPartyIds map of an upload, written under their constant
 * names.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public enum ThirdPartyId {
    @SerializedName("APPSFLYER")
    APPSFLYER
}

package pro.userx.server.model.request;

import userx.JsonName;

/**
 * Key type for third-party ids in session uploads.
 */
public enum ThirdPartyId {
    @JsonName(name = "APPSFLYER")
    APPSFLYER
}

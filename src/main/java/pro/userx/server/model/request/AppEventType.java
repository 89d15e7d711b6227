package pro.userx.server.model.request;

import userx.JsonName;

/**
 * Only value so far; its JSON name matches the constant name.
 */
public enum AppEventType {
    @JsonName(name = "BECOME_ACTIVE")
    BECOME_ACTIVE
}

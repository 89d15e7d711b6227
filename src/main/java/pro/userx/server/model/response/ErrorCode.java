package pro.userx.server.model.response;

/**
 * Why the console refused a request; ACCOUNT_INACTIVE comes with the block period in millis.
 */
public enum ErrorCode {
    ACCOUNT_INACTIVE,
    OTHER_ERROR
}

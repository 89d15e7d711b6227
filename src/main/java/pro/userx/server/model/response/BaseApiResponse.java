package pro.userx.server.model.response;

import userx.JsonName;

public class BaseApiResponse {
    @JsonName(name = "status")
    public Status status;
    @JsonName(name = "errorCode")
    public ErrorCode errorCode;
}

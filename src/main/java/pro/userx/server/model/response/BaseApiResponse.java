/*
 * Status and error code, bound to their JSON keys by Gson.
 */
package pro.userx.server.model.response;

import com.google.gson.annotations.SerializedName;

public class BaseApiResponse {
    @SerializedName("status")
    public Status status;
    @SerializedName("errorCode")
    public ErrorCode errorCode;
}

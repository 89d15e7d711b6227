package pro.userx.server.model.request;

import android.content.Context;

import userx.JsonName;

/**
 * App icon sent as a base64 string along with the device context.
 */
public class UploadAppIconRequest extends BaseApiRequest {
    @JsonName(name = "iconBase64")
    public String iconBase64;

    public UploadAppIconRequest(Context context, String iconBase64) {
        super(context);
        this.iconBase64 = iconBase64;
    }
}

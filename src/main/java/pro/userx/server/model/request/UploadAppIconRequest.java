/*
 * Request that sends the app icon as a Base64 string along with the BaseApiRequest app and device
 * fields.
 */
package pro.userx.server.model.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class UploadAppIconRequest extends BaseApiRequest {
    @SerializedName("iconBase64")
    public String iconBase64;

    public UploadAppIconRequest(Context context, String iconBase64) {
        super(context);
        this.iconBase64 = iconBase64;
    }
}

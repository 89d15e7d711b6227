/*
 * Batch of crash reports sent with the BaseApiRequest fields. The crashes list starts empty and is
 * public, so entries are added to it directly.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class UploadCrashRequest extends BaseApiRequest {
    @SerializedName("crashes")
    public List<SingleCrashRequest> crashes = new LinkedList<>();

    public UploadCrashRequest(Context context) {
        super(context);
    }
}

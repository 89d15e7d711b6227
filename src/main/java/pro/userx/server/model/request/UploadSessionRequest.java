/*
 * Upload batch for a session. It holds separate lists of images, clicks, activities, swipes,
 * client params and screen names. It also carries advertising, library and external device
 * identifiers and a map of third-party ids, all on top of the BaseApiRequest fields. Each list
 * starts empty and is a public field that entries are added to directly. The constructor sets only
 * the identifiers and stores the given map reference as is.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class UploadSessionRequest extends BaseApiRequest {
    @SerializedName("images")
    public List<SingleImageRequest> images = new LinkedList<>();
    @SerializedName("clicks")
    public List<SingleClickRequest> clicks = new LinkedList<>();
    @SerializedName("activities")
    public List<ActivityRequest> activities = new LinkedList<>();
    @SerializedName("swipes")
    public List<SwipeRequest> swipes = new LinkedList<>();
    @SerializedName("clientParams")
    public List<ClientParamsRequest> clientParams = new LinkedList<>();
    @SerializedName("screenNames")
    public List<ScreenNameRequest> screenNames = new LinkedList<>();
    @SerializedName("googleAid")
    public String googleAid;
    @SerializedName("libVersion")
    public String libVersion;
    @SerializedName("externalDeviceId")
    public String externalDeviceId;
    /**
     * A null map is stored as null and, under Gson's default settings, left out of the JSON.
     */
    @SerializedName("thirdPartyIds")
    public Map<ThirdPartyId, String> thirdPartyIds;

    public UploadSessionRequest(Context context,
                                String googleAid,
                                String libVersion,
                                String externalDeviceId,
                                Map<ThirdPartyId, String> thirdPartyIds) {
        super(context);
        this.googleAid = googleAid;
        this.libVersion = libVersion;
        this.externalDeviceId = externalDeviceId;
        this.thirdPartyIds = thirdPartyIds;
    }
}

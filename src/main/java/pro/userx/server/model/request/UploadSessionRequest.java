package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import userx.JsonName;

/**
 * A session batch; the event lists start empty, and the caller fills them before sending.
 */
public class UploadSessionRequest extends BaseApiRequest {
    @JsonName(name = "images")
    public List<SingleImageRequest> images = new LinkedList<>();
    @JsonName(name = "clicks")
    public List<SingleClickRequest> clicks = new LinkedList<>();
    @JsonName(name = "activities")
    public List<ActivityRequest> activities = new LinkedList<>();
    @JsonName(name = "swipes")
    public List<SwipeRequest> swipes = new LinkedList<>();
    @JsonName(name = "clientParams")
    public List<ClientParamsRequest> clientParams = new LinkedList<>();
    @JsonName(name = "screenNames")
    public List<ScreenNameRequest> screenNames = new LinkedList<>();
    @JsonName(name = "googleAid")
    public String googleAid;
    @JsonName(name = "libVersion")
    public String libVersion;
    @JsonName(name = "externalDeviceId")
    public String externalDeviceId;
    @JsonName(name = "thirdPartyIds")
    public Map<ThirdPartyId, String> thirdPartyIds;

    /**
     * Strings and the map are stored as given and may be null.
     */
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

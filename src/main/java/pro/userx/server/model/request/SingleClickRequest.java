package pro.userx.server.model.request;

import pro.userx.ViewBounds;
import pro.userx.ViewInfo;

import com.google.gson.annotations.SerializedName;

/**
 * tick is overwritten with the caller's value after the base constructor stamps the current one.
 */
public class SingleClickRequest extends BaseEventRequest {
    @SerializedName("pointX")
    public float pointX;
    @SerializedName("pointY")
    public float pointY;
    @SerializedName("screenShotUniqueId")
    public String screenShotUniqueId;
    @SerializedName("viewClassName")
    public String viewClassName;
    @SerializedName("viewTitle")
    public String viewTitle;
    @SerializedName("viewTreePath")
    private String viewTreePath;
    @SerializedName("unresponsive")
    private boolean unresponsive;
    @SerializedName("insideDynamicList")
    private boolean insideDynamicList;
    @SerializedName("bounds")
    private ViewBounds bounds;
    @SerializedName("viewIndex")
    private int viewIndex;

    public SingleClickRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, float pointX, float pointY, String screenShotUniqueId, long tick, ViewInfo viewInfo) {
        super(screenOrientation, batteryLevel, activityId);
        this.pointX = pointX;
        this.pointY = pointY;
        this.screenShotUniqueId = screenShotUniqueId;
        this.tick = tick;
        // Field mapping is kept exactly as written; the JSON names do not match the ViewInfo
        // getter names, and server-side meaning depends on it.
        this.viewClassName = viewInfo.getText();
        this.viewTitle = viewInfo.getContentDescription();
        this.viewTreePath = viewInfo.getId();
        // viewInfo must be non-null or this throws.
        this.unresponsive = viewInfo.isClickable();
        this.insideDynamicList = viewInfo.isEditable();
        this.bounds = viewInfo.getBounds();
        this.viewIndex = viewInfo.getIndex();
    }
}

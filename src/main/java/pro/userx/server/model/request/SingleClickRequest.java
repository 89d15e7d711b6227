/*
 * Tap event holding the tap point, the id of a related screenshot, and details of the tapped view
 * copied out of a ViewInfo, on top of the BaseEventRequest fields.
 */
package pro.userx.server.model.request;

import pro.userx.ViewBounds;
import pro.userx.ViewInfo;

import com.google.gson.annotations.SerializedName;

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

    /**
     * viewInfo must be non-null because its getters are called directly. The tick passed in
     * replaces the one the base constructor took, so the request keeps the event's own time rather
     * than the time the request was built. Every view field is copied here, and later changes to
     * the ViewInfo do not reach these fields.
     */
    public SingleClickRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, float pointX, float pointY, String screenShotUniqueId, long tick, ViewInfo viewInfo) {
        super(screenOrientation, batteryLevel, activityId);
        this.pointX = pointX;
        this.pointY = pointY;
        this.screenShotUniqueId = screenShotUniqueId;
        this.tick = tick;
        this.viewClassName = viewInfo.getClassName();
        this.viewTitle = viewInfo.getTitle();
        this.viewTreePath = viewInfo.getTreePath();
        this.unresponsive = viewInfo.isUnresponsive();
        this.insideDynamicList = viewInfo.isInsideDynamicList();
        this.bounds = viewInfo.getBounds();
        this.viewIndex = viewInfo.getIndex();
    }
}

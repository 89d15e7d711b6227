/*
 * Swipe event holding the start and end points, the ticks at which the swipe began and stopped,
 * and details of the view copied from a ViewInfo, on top of the BaseEventRequest fields.
 */
package pro.userx.server.model.request;

import pro.userx.ViewBounds;
import pro.userx.ViewInfo;

import com.google.gson.annotations.SerializedName;

public class SwipeRequest extends BaseEventRequest {
    @SerializedName("startPointX")
    public float startPointX;
    @SerializedName("startPointY")
    public float startPointY;
    @SerializedName("endPointX")
    public float endPointX;
    @SerializedName("endPointY")
    public float endPointY;
    @SerializedName("tickStart")
    private long tickStart;
    @SerializedName("tickStop")
    private long tickStop;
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
     * Unlike SingleClickRequest, this constructor leaves the inherited tick as the construction
     * time, while tickStart and tickStop keep the swipe's own times. viewInfo must be non-null
     * because its getters are called directly. Each view field is copied once, so later changes to
     * the ViewInfo do not reach this request. The points are stored as given, with no check that
     * start and end differ.
     */
    public SwipeRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, float startPointX, float startPointY, float endPointX, float endPointY, long tickStart, long tickStop, ViewInfo viewInfo) {
        super(screenOrientation, batteryLevel, activityId);
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.tickStart = tickStart;
        this.tickStop = tickStop;
        this.viewClassName = viewInfo.getClassName();
        this.viewTitle = viewInfo.getTitle();
        this.viewTreePath = viewInfo.getTreePath();
        this.unresponsive = viewInfo.isUnresponsive();
        this.insideDynamicList = viewInfo.isInsideDynamicList();
        this.bounds = viewInfo.getBounds();
        this.viewIndex = viewInfo.getIndex();
    }
}

package pro.userx.server.model.request;

import pro.userx.ViewBounds;
import pro.userx.ViewInfo;

import userx.JsonName;

/**
 * tick is overwritten with the caller's value after the base constructor stamps the current one.
 */
public class SingleClickRequest extends BaseEventRequest {
    @JsonName(name = "pointX")
    public float pointX;
    @JsonName(name = "pointY")
    public float pointY;
    @JsonName(name = "screenShotUniqueId")
    public String screenShotUniqueId;
    @JsonName(name = "viewClassName")
    public String viewClassName;
    @JsonName(name = "viewTitle")
    public String viewTitle;
    @JsonName(name = "viewTreePath")
    private String viewTreePath;
    @JsonName(name = "unresponsive")
    private boolean unresponsive;
    @JsonName(name = "insideDynamicList")
    private boolean insideDynamicList;
    @JsonName(name = "bounds")
    private ViewBounds bounds;
    @JsonName(name = "viewIndex")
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

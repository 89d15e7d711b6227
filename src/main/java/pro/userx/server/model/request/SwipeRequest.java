package pro.userx.server.model.request;

import pro.userx.ViewBounds;
import pro.userx.ViewInfo;

import userx.JsonName;

/**
 * tickStart and tickStop carry the gesture timing, while the inherited tick keeps the construction
 * time.
 */
public class SwipeRequest extends BaseEventRequest {
    @JsonName(name = "startPointX")
    public float startPointX;
    @JsonName(name = "startPointY")
    public float startPointY;
    @JsonName(name = "endPointX")
    public float endPointX;
    @JsonName(name = "endPointY")
    public float endPointY;
    @JsonName(name = "tickStart")
    private long tickStart;
    @JsonName(name = "tickStop")
    private long tickStop;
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

    public SwipeRequest(ScreenOrientation screenOrientation, float batteryLevel, String activityId, float startPointX, float startPointY, float endPointX, float endPointY, long tickStart, long tickStop, ViewInfo viewInfo) {
        super(screenOrientation, batteryLevel, activityId);
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.tickStart = tickStart;
        this.tickStop = tickStop;
        // Same ViewInfo mapping as click events; a null viewInfo throws.
        this.viewClassName = viewInfo.getText();
        this.viewTitle = viewInfo.getContentDescription();
        this.viewTreePath = viewInfo.getId();
        this.unresponsive = viewInfo.isClickable();
        this.insideDynamicList = viewInfo.isEditable();
        this.bounds = viewInfo.getBounds();
        this.viewIndex = viewInfo.getIndex();
    }
}

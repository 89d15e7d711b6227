package pro.userx;

import userx.JsonName;

/**
 * Rectangle whose fields serialize under the JSON keys x1, y1, x2 and y2. Start and end are taken
 * as given, with no ordering check.
 */
public class ViewBounds {

    @JsonName(name = "x1")
    private int startX;

    @JsonName(name = "y1")
    private int startY;

    @JsonName(name = "x2")
    private int endX;

    @JsonName(name = "y2")
    private int endY;

    /**
     * The no-argument form leaves all four coordinates at zero.
     */
    public ViewBounds() {
    }

    public ViewBounds(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}

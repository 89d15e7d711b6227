/*
 * Stores a view's rectangle as start and end corners, serialized by Gson under the names x1, y1,
 * x2 and y2.
 */
package pro.userx;

import com.google.gson.annotations.SerializedName;

public class ViewBounds {

    @SerializedName("x1")
    private int startX;

    @SerializedName("y1")
    private int startY;

    @SerializedName("x2")
    private int endX;

    @SerializedName("y2")
    private int endY;

    /**
     * All four coordinates stay 0. GestureRecord's placeholder ViewInfo uses this form.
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

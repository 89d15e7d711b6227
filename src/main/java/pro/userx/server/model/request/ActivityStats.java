/*
 * Four Gson-serialized counters (screens, clicks, swipes and params) for an ActivityRequest; the
 * no-argument constructor leaves all four at zero.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public class ActivityStats {
    @SerializedName("screensCount")
    private int screensCount;
    @SerializedName("clicksCount")
    private int clicksCount;
    @SerializedName("swipesCount")
    private int swipesCount;
    @SerializedName("paramsCount")
    private int paramsCount;

    public ActivityStats() {

    }

    public ActivityStats(int screens, int clicks, int swipes, int params) {
        this.screensCount = screens;
        this.clicksCount = clicks;
        this.swipesCount = swipes;
        this.paramsCount = params;
    }
}

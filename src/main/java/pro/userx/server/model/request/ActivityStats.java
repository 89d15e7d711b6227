package pro.userx.server.model.request;

import userx.JsonName;

/**
 * Per-activity counters serialized as-is; the no-argument constructor leaves all four at zero.
 */
public class ActivityStats {
    @JsonName(name = "screensCount")
    private int screensCount;
    @JsonName(name = "clicksCount")
    private int clicksCount;
    @JsonName(name = "swipesCount")
    private int swipesCount;
    @JsonName(name = "paramsCount")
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

/*
 * Describes a shown screen by class name and title, with an optional parent class name and parent
 * title. It is tied to an activity id and stamped with an elapsed-realtime tick when created. Each
 * richer constructor chains to a simpler one, then overrides or adds fields.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;
import userx.TimeUtils;

public class ScreenNameRequest {
    @SerializedName("className")
    public String className;
    @SerializedName("title")
    public String title;
    @SerializedName("parentClassName")
    public String parentClassName;
    @SerializedName("parentTitle")
    public String parentTitle;
    @SerializedName("activityId")
    private String activityId;
    @SerializedName("tick")
    private long tick = TimeUtils.getElapsedRealtime();

    public ScreenNameRequest(String activityId, Class currentClass) {
        // A null class gives empty strings. Otherwise the class name is the canonical name, which
        // is null for anonymous or local classes, and the title defaults to the simple name.
        this.className = currentClass == null ? "" : currentClass.getCanonicalName();
        this.title = currentClass == null ? "" : currentClass.getSimpleName();
        this.activityId = activityId;
    }

    public ScreenNameRequest(String activityId, Class currentClass, Class parentClass) {
        this(activityId, currentClass);
        this.parentClassName = parentClass == null ? "" : parentClass.getCanonicalName();
    }

    /**
     * Replaces the simple-name default title with the given one, which may be null.
     */
    public ScreenNameRequest(String activityId, Class currentClass, String title) {
        this(activityId, currentClass);
        this.title = title;
    }

    /**
     * A null parentClass gives an empty parentClassName, while parentTitle is stored exactly as
     * passed.
     */
    public ScreenNameRequest(String activityId, Class currentClass, String title, Class parentClass, String parentTitle) {
        this(activityId, currentClass, title);
        this.parentClassName = parentClass == null ? "" : parentClass.getCanonicalName();
        this.parentTitle = parentTitle;
    }


    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}

package pro.userx;

import android.text.TextUtils;

/**
 * Describes one view as captured for a gesture. All fields are set once in the constructor and
 * never changed.
 */
public class ViewInfo {
    private String id;
    private String text;
    private String contentDescription;
    private boolean clickable;
    private boolean editable;
    private ViewBounds bounds;
    /**
     * Index -1 marks the placeholder that GestureRecord creates when no view is known.
     */
    private int index;

    public ViewInfo(String id, String text, String contentDescription, boolean clickable,
                    boolean editable, ViewBounds bounds, int index) {
        this.id = id;
        this.text = text;
        this.contentDescription = contentDescription;
        this.clickable = clickable;
        this.editable = editable;
        this.bounds = bounds;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isEditable() {
        return editable;
    }

    public ViewBounds getBounds() {
        return bounds;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True when both text and content description are null or empty.
     */
    public boolean isUnlabeled() {
        return TextUtils.isEmpty(text) && TextUtils.isEmpty(contentDescription);
    }
}

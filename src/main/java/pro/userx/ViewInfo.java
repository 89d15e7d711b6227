/*
 * Describes the view a gesture hit: its path in the view tree, class name, title, flags for being
 * unresponsive and for being inside a dynamic list, its bounds and its index. Values are stored as
 * passed, with no null checks, and this class only reads them back.
 */
package pro.userx;

import android.text.TextUtils;

public class ViewInfo {
    private String treePath;
    private String className;
    private String title;
    private boolean unresponsive;
    private boolean insideDynamicList;
    private ViewBounds bounds;
    private int index;

    public ViewInfo(String treePath, String className, String title, boolean unresponsive,
                    boolean insideDynamicList, ViewBounds bounds, int index) {
        this.treePath = treePath;
        this.className = className;
        this.title = title;
        this.unresponsive = unresponsive;
        this.insideDynamicList = insideDynamicList;
        this.bounds = bounds;
        this.index = index;
    }

    public String getTreePath() {
        return treePath;
    }

    public String getClassName() {
        return className;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public ViewBounds getBounds() {
        return bounds;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True when both class name and title are null or empty.
     */
    public boolean isUnlabeled() {
        // GestureRecord's placeholder ViewInfo, built with empty strings, counts as unlabeled
        // here.
        return TextUtils.isEmpty(className) && TextUtils.isEmpty(title);
    }
}

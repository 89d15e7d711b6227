/*
 * Holds one recorded gesture: its type, start and end times, the down and up MotionEvents, the
 * view it hit, the ActivityRequest it belongs to and whether the keyboard was active. Three
 * constructors fill progressively more of these fields, and the getters return them unchanged.
 * Fields a constructor leaves unset keep Java defaults, so events are null and endTime is 0.
 * viewInfo starts as a placeholder that only the first constructor keeps.
 */
package pro.userx;

import android.view.MotionEvent;

import pro.userx.server.model.request.ActivityRequest;

public class GestureRecord {

    private long startTime;
    private long endTime;
    private MotionEvent downEvent;
    private MotionEvent upEvent;
    private GestureType gestureType;
    /**
     * Placeholder for gestures with no view: empty strings, unresponsive, outside any dynamic
     * list, zero bounds and index -1.
     */
    private ViewInfo viewInfo = new ViewInfo("", "", "", true, false, new ViewBounds(), -1);
    private ActivityRequest activityRequest;
    private boolean keyboardActive;

    /**
     * For gestures with no touch data, both events stay null, endTime stays 0 and viewInfo keeps
     * the placeholder.
     */
    public GestureRecord(ActivityRequest activityRequest, GestureType gestureType, long startTime, boolean keyboardActive) {
        this.activityRequest = activityRequest;
        this.gestureType = gestureType;
        this.startTime = startTime;
        this.keyboardActive = keyboardActive;
    }

    /**
     * Records a gesture known only by its down event, so upEvent stays null and endTime stays 0.
     */
    public GestureRecord(ActivityRequest activityRequest, GestureType gestureType, MotionEvent downEvent, long startTime, ViewInfo viewInfo, boolean keyboardActive) {
        this.activityRequest = activityRequest;
        this.gestureType = gestureType;
        this.downEvent = downEvent;
        this.startTime = startTime;
        // A null viewInfo here replaces the placeholder, so getViewInfo can return null.
        this.viewInfo = viewInfo;
        this.keyboardActive = keyboardActive;
    }

    /**
     * The only constructor that sets upEvent and endTime. Records built any other way report null
     * and 0 for those two getters.
     */
    public GestureRecord(ActivityRequest activityRequest, GestureType gestureType, MotionEvent downEvent, MotionEvent upEvent, long startTime, long endTime, ViewInfo viewInfo, boolean keyboardActive) {
        this.activityRequest = activityRequest;
        this.gestureType = gestureType;
        this.downEvent = downEvent;
        this.upEvent = upEvent;
        this.startTime = startTime;
        this.endTime = endTime;
        this.viewInfo = viewInfo;
        this.keyboardActive = keyboardActive;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public MotionEvent getDownEvent() {
        return downEvent;
    }

    public MotionEvent getUpEvent() {
        return upEvent;
    }

    public GestureType getGestureType() {
        return gestureType;
    }

    public ViewInfo getViewInfo() {
        return viewInfo;
    }

    public ActivityRequest getActivityRequest() {
        return activityRequest;
    }
}

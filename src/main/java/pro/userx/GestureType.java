/*
 * Kinds of gesture a GestureRecord can carry: click, redraw or swipe.
 */
package pro.userx;

public enum GestureType{
    CLICK,
    REDRAW,
    SWIPE
}

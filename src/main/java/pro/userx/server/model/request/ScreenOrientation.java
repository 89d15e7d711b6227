package pro.userx.server.model.request;

/**
 * Orientation reported with each event; DeviceUtils maps square and undefined to LANDSCAPE.
 */
public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}

package pro.userx.server.model.response;

/**
 * The value is the divisor the screen is scaled down by, so HIGH gives the largest frame.
 */
public enum VideoQuality {
    LOW(3f),
    MEDIUM(2f),
    HIGH(1f);

    private final float value;

    VideoQuality(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}

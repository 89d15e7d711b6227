package pro.userx.server.model.response;

/**
 * Outcome the console reports with every answer; callers compare values.
 */
public enum Status {
    OK(0),
    ERROR(1);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

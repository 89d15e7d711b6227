package pro.userx.server.model.request;

import userx.JsonName;
import userx.TimeUtils;

/**
 * Three clocks captured together: wall time, synced time (null if not synced yet), and the
 * elapsed-realtime tick.
 */
public class Times {
    @JsonName(name = "deviceTime")
    private long deviceTime = TimeUtils.getSystemTimeMillis();
    @JsonName(name = "syncTime")
    private Long syncTime = TimeUtils.getTrueTimeMillisOrNull();
    @JsonName(name = "tick")
    private long tick = TimeUtils.getElapsedRealtime();

    public long getTick() {
        return tick;
    }
}

package com.syvibex;

/**
 * Whether the device is inside a monitored region and when a beacon of it was last seen, as kept
 * in the region's row. A region not seen for EXPIRY_MILLIS is outside again.
 */
public class MonitorState {

    public static final long EXPIRY_MILLIS = 30000L;

    private boolean inside;
    private long lastSeenTime;

    public MonitorState(boolean inside, long lastSeenTime) {
        this.inside = inside;
        this.lastSeenTime = lastSeenTime;
    }

    /** Seen now: true when this turns the state from outside to inside. */
    public boolean markInside() {
        lastSeenTime = System.currentTimeMillis();
        if (!inside) {
            inside = true;
            return true;
        }
        return false;
    }

    /** True, and outside from now on, when inside but not seen for longer than the expiry. */
    public boolean isNewlyOutside() {
        if (inside && System.currentTimeMillis() - lastSeenTime > EXPIRY_MILLIS) {
            inside = false;
            return true;
        }
        return false;
    }

    public boolean isInside() {
        return inside;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }
}

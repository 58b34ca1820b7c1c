/*
 * Holds one status value that RapoAppStatusTracker writes and any thread reads. The field is
 * volatile, so each write is visible to later reads on other threads.
 */
package io.garronex;

/**
 * The app's process-level state: unknown until RapoAppStatusTracker sees the first activity
 * start, then foreground while any activity is started and background once all are stopped.
 */
public class RapoAppObserver {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_FOREGROUND = 1;
    public static final int STATUS_BACKGROUND = 2;

    private static volatile int status = STATUS_UNKNOWN;

    /**
     * Package-private, so only classes in this package change the status.
     */
    static void setStatus(int newStatus) {
        status = newStatus;
    }

    public static int getStatus() {
        return status;
    }
}

package com.mx.garralia.downloads;

/**
 * Status codes of the downloads table (the same numbers as the platform download provider) and
 * the control values.
 */
public class DownloadStatus {
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_HTTP_ERROR = 494;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNKNOWN_ERROR = 491;

    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;

    public static boolean isWaiting(int status) {
        return status == STATUS_PENDING;
    }

    public static boolean isRunning(int status) {
        return status == STATUS_RUNNING;
    }

    public static boolean isPaused(int status) {
        return status == STATUS_PAUSED;
    }

    /**
     * Finished, well or not: success and every error code.
     */
    public static boolean isCompleted(int status) {
        return (status >= 200 && status < 300) || isFailed(status);
    }

    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isFailed(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * A download the user can pause: running and not already paused.
     */
    public static boolean canResume(int status, int control) {
        return isRunning(status) && control == CONTROL_RUN;
    }
}

/*
 * A single-instance logger on android.util.Log. Messages without a throwable go out at info level
 * and messages with one at warn level; LOGGER is just another name for INSTANCE.
 */
package view.guard;

import android.util.Log;

/**
 * Log of the UI hardening.
 */
public enum HardenerLog {
    INSTANCE;

    public static final HardenerLog LOGGER = INSTANCE;

    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    public void log(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }
}

/*
 * Wraps the chained AppLog calls that write a tagged debug entry. logDebug writes and closes a
 * whole entry, while beginDebug leaves the entry open for the caller to extend and close with
 * newline().
 */
package app.util;

import app.activation.AppLog;

/**
 * Log helper of the SDK layer: one call writes one complete entry.
 */
public final class FieldClearer {

    private FieldClearer() {
    }

    /**
     * Writes "$$tag/thread - message" and ends the entry.
     */
    public static void logDebug(AppLog log, String tag, String message) {
        log.beginEntry(tag).appendString(message).newline();
    }

    /**
     * Starts the entry "$$tag/thread - " followed by prefix, value and suffix and returns the log
     * for the rest of the entry, which the caller ends with newline().
     */
    public static AppLog beginDebug(AppLog log, String tag, String prefix, Object value, String suffix) {
        // The value goes to append and the fixed texts go to appendString, so any object can be
        // placed between the prefix and the suffix.
        return log.beginEntry(tag).appendString(prefix).append(value).appendString(suffix);
    }
}

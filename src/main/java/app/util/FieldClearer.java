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
}

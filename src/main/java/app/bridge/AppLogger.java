/*
 * Receives one callback per message, carrying the text and its LogLevel.
 */
package app.bridge;

import app.bridge.model.LogLevel;

/**
 * The host's receiver of the SDK's log messages, registered through registerAppLogging.
 */
public interface AppLogger {

    void onLogMessage(String message, LogLevel level);
}

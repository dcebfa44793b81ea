/*
 * Passes SDK log output into the app's Logger and puts "SDK: " in front of each message.
 */
package com.selrira.midapp.astdemo.util.listener;

import app.bridge.AppLogger;
import app.bridge.model.LogLevel;

import com.selrira.midapp.astdemo.util.Logger;

/**
 * Receives the SDK's log messages (registered through registerAppLogging) and writes them to the
 * app's log; fatal ones at error priority.
 */
public class SdkListener implements AppLogger {

    @Override
    public void onLogMessage(String message, LogLevel level) {
        // FATAL maps to priority 6, and every other level shares priority 3, so non-fatal levels
        // cannot be told apart in the app's log.
        Logger.log(level == LogLevel.FATAL ? 6 : 3, "SDK: " + message);
    }
}

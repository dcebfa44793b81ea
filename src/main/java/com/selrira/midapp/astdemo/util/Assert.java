package com.selrira.midapp.astdemo.util;

/**
 * Failure log of the static helpers: register names the helper once, and log writes a message
 * through Logger with that name in front.
 */
public final class Assert {

    private static String prefix = "";

    private Assert() {
    }

    public static void register(Object owner) {
        prefix = Logger.formatPrefix(owner);
    }

    public static void log(int priority, String message, Throwable t) {
        Logger.logWithException(priority, prefix + message, t);
    }
}

/*
 * Compile-time log switches: debug and trace off, info on.
 */
package app.activation;

public class Flags {
    public static final boolean logDebug = false;
    public static final boolean logTrace = false;
    public static final boolean logInfo = true;
}

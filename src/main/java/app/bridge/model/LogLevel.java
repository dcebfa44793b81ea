/*
 * Log levels LOG (0) and FATAL (1); fromCode maps a code back and returns null for any other
 * value, such as 2.
 */
package app.bridge.model;

public enum LogLevel {
    LOG(0),
    FATAL(1);

    int code;

    LogLevel(final int code) {
        this.code = code;
    }

    public static LogLevel fromCode(final int code) {
        for (final LogLevel type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}

/*
 * Helpers that start a fresh StringBuilder for message text, which the caller keeps appending to.
 */
package app.text;

/**
 * Builds message texts piece by piece; the caller appends the rest and calls toString().
 */
public final class FieldClearer {

    private FieldClearer() {
    }

    /**
     * Starts a log message with its first text. The log level and the throwable go to the
     * logger call that takes the finished text, so they add nothing here.
     */
    public static StringBuilder createMessage(int level, String message, Throwable throwable) {
        return new StringBuilder(message);
    }

    /**
     * Joins the given parts, for example join("a", 2, "b") gives "a2b".
     */
    public static StringBuilder join(Object... parts) {
        // An empty parts array gives an empty builder, and StringBuilder.append writes a null part
        // as the text "null".
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        return text;
    }
}

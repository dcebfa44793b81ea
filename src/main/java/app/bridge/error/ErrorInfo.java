/*
 * Read-only pair of a message for display and a numeric code.
 */
package app.bridge.error;

/**
 * Information about a failed operation: a text to show and its number.
 */
public interface ErrorInfo {

    String getDisplayMessage();

    int getNumericCode();
}

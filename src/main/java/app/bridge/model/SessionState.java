/*
 * Session phases in declaration order, without numeric codes; ordinal() gives 0 to 3.
 */
package app.bridge.model;

public enum SessionState {
    UNINITIALIZED,
    ACTIVATION,
    LOGIN,
    LOGGED_IN
}

/*
 * Two-way choice between cleaning cookies or not, with no lookup method.
 */
package app.bridge.model;

public enum CookieCleaningMode {
    WITH_COOKIE_CLEANING(1),
    WITHOUT_COOKIE_CLEANING(2);

    CookieCleaningMode(final int code) {}
}

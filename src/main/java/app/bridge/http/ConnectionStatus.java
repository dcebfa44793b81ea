/*
 * Outcome an HTTP channel reports, for example from StatusProvider.cancel.
 */
package app.bridge.http;

public enum ConnectionStatus {
    OK,
    HTTP_STATUS,
    SSL_ERROR,
    INTERNAL_ERROR,
    CONN_FAILED,
    CONN_TIMEOUT,
    CONN_CLOSED,
    CONN_ABORTED,
    WRONG_THREAD,
    INVALID_PARAMETER,
    NOT_AVAILABLE,
}

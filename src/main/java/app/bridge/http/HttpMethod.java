/*
 * The two request methods an HttpRequest can carry: POST or GET.
 */
package app.bridge.http;

public enum HttpMethod {
    POST,
    GET
}

/*
 * Holds one HTTP request for the SDK channel: URL, method, header lines, body and timeout, with
 * equality defined over all five fields.
 */
package app.bridge.http;

import java.util.Arrays;
import java.util.List;

import app.activation.AppLog;

public class HttpRequest {

    private static final String LOG_TAG = AppLog.tagOf(HttpRequest.class);

    private String url;
    private HttpMethod method;
    private List<String> headers;
    private byte[] body;
    private int timeout;

    /** headers: "Name: value" lines, changeable (the channel puts the shared cookies in); timeout in seconds. */
    public HttpRequest(String url, HttpMethod method, List<String> headers, byte[] body, int timeout) {
        this.url = url;
        this.method = method;
        // Headers and body are stored as passed, not copied, so later changes show through the
        // getters and also alter equals and hashCode.
        this.headers = headers;
        this.body = body;
        this.timeout = timeout;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof HttpRequest)) {
            return false;
        }

        final HttpRequest other = (HttpRequest) o;
        // url and headers must be non-null here; Arrays.equals compares the body contents and
        // accepts null.
        return this.url.equals(other.url) &&
                Arrays.equals(this.body, other.body) &&
                this.headers.equals(other.headers) &&
                this.timeout == other.timeout &&
                this.method == other.method;
    }

    @Override
    public int hashCode() {
        // Starts at 527 (31*17) plus the URL hash, then folds in body, timeout, headers and
        // method, multiplying by 31 before each; an empty body adds 1 and a null body adds 0.
        int hash = 31 * 17 + this.url.hashCode();
        hash = hash * 31 + Arrays.hashCode(this.body);
        hash = hash * 31 + this.timeout;
        hash = hash * 31 + this.headers.hashCode();
        hash = hash * 31 + this.method.hashCode();

        return hash;
    }
}

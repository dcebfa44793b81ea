/*
 * A response is put together through the nested ResponseBuilder. Its defaults are an OK status, no
 * HTTP status, native code 0, no body and an empty header list. build copies the builder's fields
 * into final fields, so one builder can produce several responses. The body array and the header
 * list are shared, not copied.
 */
package app.activation;

import app.bridge.http.ConnectionStatus;
import app.bridge.http.Describable;

import java.util.Collections;
import java.util.List;

/**
 * Response of one HttpTransfer: its status, the HTTP status (-1 when there is none), the native
 * code, the body and the headers.
 */
public class TransferResponse implements Describable {

    private final ConnectionStatus status;
    private final int httpStatus;
    private final int nativeCode;
    private final byte[] body;
    private final List<String> headers;

    private TransferResponse(ResponseBuilder builder) {
        this.status = builder.status;
        this.httpStatus = builder.httpStatus;
        this.nativeCode = builder.nativeCode;
        // The array reference is kept as given, so later writes to the caller's array show up in
        // this response.
        this.body = builder.body;
        this.headers = builder.headers;
    }

    /**
     * The body is left out: only its length is shown.
     */
    @Override
    public String toString() {
        // For example: "OK http 200 native 0 body 512 bytes, headers [...]". A null body counts as
        // 0 bytes.
        return status + " http " + httpStatus + " native " + nativeCode + " body "
                + (body == null ? 0 : body.length) + " bytes, headers " + headers;
    }

    public static class ResponseBuilder {
        private ConnectionStatus status = ConnectionStatus.OK;
        private int httpStatus = -1;
        private int nativeCode = 0;
        private byte[] body;
        /**
         * Collections.emptyList is immutable, so headers built from the default cannot be added
         * to.
         */
        private List<String> headers = Collections.emptyList();

        public ResponseBuilder setStatus(ConnectionStatus status) {
            this.status = status;
            return this;
        }

        public ResponseBuilder setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public ResponseBuilder setNativeCode(int nativeCode) {
            this.nativeCode = nativeCode;
            return this;
        }

        public ResponseBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public ResponseBuilder setHeaders(List<String> headers) {
            this.headers = headers;
            return this;
        }

        public TransferResponse build() {
            return new TransferResponse(this);
        }
    }
}

package app.bridge.http;

/**
 * The SDK's HTTP channel of a thread: transfer sends a request and answers with its response;
 * cancel closes the channel and reports the ConnectionStatus of the attempt.
 */
public interface StatusProvider {
    ConnectionStatus cancel();

    Describable transfer(HttpRequest request);
}

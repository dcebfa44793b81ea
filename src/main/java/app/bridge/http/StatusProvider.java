package app.bridge.http;

/**
 * A transfer that can be cancelled; cancel reports the ConnectionStatus of the attempt.
 */
public interface StatusProvider {
    ConnectionStatus cancel();
}

package app.bridge.http;

/**
 * Reports the current ConnectionStatus of the HTTP layer.
 */
public interface StatusProvider {
    ConnectionStatus getStatus();
}

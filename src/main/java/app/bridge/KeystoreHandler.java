/*
 * Every command takes its passwords as raw bytes and returns nothing, so success or failure is
 * seen only through the listener.
 */
package app.bridge;

/**
 * Keystore commands; each result arrives through the ResultListener given at registration.
 */
public interface KeystoreHandler {

    void openKeystorage(byte[] password);

    void changePassword(byte[] oldPassword, byte[] newPassword);

    void resetPassword(byte[] password);

    void setPassword(byte[] password);
}

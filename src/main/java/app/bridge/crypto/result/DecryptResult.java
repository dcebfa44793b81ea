/*
 * Pairs the output bytes with the AstStatus of the messaging call.
 */
package app.bridge.crypto.result;

import app.bridge.model.AstStatus;

/**
 * Result of a messaging decrypt or encrypt: the bytes and the native status.
 */
public interface DecryptResult {

    byte[] getData();

    AstStatus getStatus();
}

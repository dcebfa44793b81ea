/*
 * Pairs the output bytes of one crypto step with its AstStatus.
 */
package app.bridge.crypto.output;

import app.bridge.model.AstStatus;

/**
 * Output of a media crypto step (sign, encrypt): the bytes and the native status.
 */
public interface CryptoOutput {

    byte[] getData();

    AstStatus getStatus();
}

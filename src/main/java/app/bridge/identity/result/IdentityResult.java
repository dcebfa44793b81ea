/*
 * Pairs the output bytes of one messaging step with its AstStatus.
 */
package app.bridge.identity.result;

import app.bridge.model.AstStatus;

/**
 * Result of a messaging step with output bytes (sign): the bytes and the native status.
 */
public interface IdentityResult {

    byte[] getData();

    AstStatus getStatus();
}

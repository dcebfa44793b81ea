/*
 * Pairs the token bytes with the AstStatus of the call that produced them.
 */
package app.bridge.api.result;

import app.bridge.model.AstStatus;

/**
 * A generated access token and the native status.
 */
public interface AccessTokenResult {

    byte[] getData();

    AstStatus getStatus();
}

/*
 * Read-only view of a media verification: the verified bytes together with their AstStatus.
 */
package app.bridge.media.verify;

import app.bridge.model.AstStatus;

/**
 * Result of a media verification: the verified data and the result status.
 */
public interface VerifyOutput {

    byte[] getData();

    AstStatus getResult();
}

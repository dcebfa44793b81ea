/*
 * Pairs the output bytes of one command step with the AstStatus that step returned.
 */
package app.bridge.api.result;

import app.bridge.model.AstStatus;

/**
 * Result of a command with output bytes (media decrypt update): the bytes and the native status.
 */
public interface CommandResult {

    byte[] getData();

    AstStatus getStatus();
}

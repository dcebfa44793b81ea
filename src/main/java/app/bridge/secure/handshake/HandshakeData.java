/*
 * Holds the outcome of a messaging verify as two byte messages plus its AstStatus, which is read
 * through getMode.
 */
package app.bridge.secure.handshake;

import app.bridge.model.AstStatus;

/**
 * Result of a messaging verify: the two messages the native side wrote and its status.
 */
public interface HandshakeData {

    byte[] getFirstBytes();

    byte[] getSecondBytes();

    AstStatus getMode();
}

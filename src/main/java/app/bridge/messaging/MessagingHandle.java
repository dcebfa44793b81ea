/*
 * Starts the identity commands of a messaging registration. No method returns anything, so each
 * outcome arrives later through the matching MessagingListener callback.
 */
package app.bridge.messaging;

import app.bridge.model.Origin;

/**
 * Identity commands of the messaging registration; results arrive through MessagingListener.
 */
public interface MessagingHandle {

    void createIdentity();

    void importIdentity(Origin origin, byte[] data, char[] password);

    void exportIdentity(Origin origin, char[] password);

    void deleteIdentity();

    void getCertificates();
}

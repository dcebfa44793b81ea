/*
 * Callbacks that end the MessagingHandle commands, one per command, each carrying an AstStatus.
 * Create, export and get-certificates also deliver byte arrays, while import and delete report
 * only the status.
 */
package app.bridge.messaging;

import app.bridge.model.AstStatus;

/**
 * Results of the identity commands of MessagingHandle.
 */
public interface MessagingListener {

    void onCreateIdentityEnd(AstStatus status, byte[] identity, byte[] identityHash);

    void onExportIdentityEnd(AstStatus status, byte[] exportedData);

    void onGetCertificatesEnd(AstStatus status, byte[] individualCert, byte[] issuerCert, byte[] operatorCert);

    void onImportEnd(AstStatus status);

    void onDeleteIdentityEnd(AstStatus status);
}

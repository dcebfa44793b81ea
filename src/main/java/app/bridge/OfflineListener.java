/*
 * The native side calls onProvidePinBegin to ask for a PIN, then the matching End methods to
 * deliver each result with its AstStatus.
 */
package app.bridge;

import app.bridge.model.AstStatus;

/**
 * Results of the offline functions (OTP, secure sequence, resynchronisation data and the PIN they
 * ask for), registered through registerOfflineFunctions.
 */
public interface OfflineListener {

    /**
     * The native core asks for the PIN; the answer goes back through the ResponseCallback's
     * onDialogResult.
     */
    void onProvidePinBegin();

    /**
     * retriesLeft and retryDelay come with the status of a PIN attempt, so the host can show how
     * many tries remain.
     */
    void onProvidePinEnd(AstStatus status, int retriesLeft, int retryDelay);

    void onGenerateOtpEnd(AstStatus status, String otp);

    void onGenerateSecureSequenceEnd(AstStatus status, byte[] secureSequence);

    void onGetReSynchronizationDataEnd(AstStatus status, String transactionId, int initialCounter);
}

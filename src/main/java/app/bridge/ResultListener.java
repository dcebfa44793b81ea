/*
 * Outcome listener with success, status and error calls; the status and error calls each have a
 * variant that also carries current and total progress counts.
 */
package app.bridge;

import app.bridge.model.AstStatus;

public interface ResultListener {

    void onSuccess();

    void onStatus(AstStatus status);

    void onStatusProgress(AstStatus status, int current, int total);

    void onError(AstStatus status);

    void onErrorProgress(AstStatus status, int current, int total);
}

/*
 * Returned by BrowserHost.registerOfflineFunctions; it takes raw data, or a dialog result together
 * with its data.
 */
package app.bridge;

import app.bridge.model.DialogResult;

public interface ResponseCallback {
    void onData(byte[] data);

    void onDialogResult(DialogResult dialogResult, byte[] data);
}

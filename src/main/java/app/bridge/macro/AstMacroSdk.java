/*
 * Implementations run the whole operation and report once through the listener. startOperation
 * returns nothing, so the outcome comes only through the callback.
 */
package app.bridge.macro;

import app.bridge.macro.data.AnonymousActivationConfig;
import app.bridge.macro.data.MacroResult;

/**
 * Operations the SDK runs as a whole for the host (the anonymous activation and the login that
 * follows it); the outcome arrives through the OnResultListener.
 */
public abstract class AstMacroSdk {

    /**
     * Generic so that each operation can choose its own result type. Here it is MacroResult.
     */
    public interface OnResultListener<T> {
        void onResult(T result);
    }

    public abstract void startOperation(AnonymousActivationConfig config, OnResultListener<MacroResult> listener);
}

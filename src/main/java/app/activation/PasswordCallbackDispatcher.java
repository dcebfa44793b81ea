/*
 * Forwards keystore password results from the native SDK to one ResultListener held in a static
 * field, set by the most recently constructed instance. Each nested class has one static method,
 * whose JNI name and signature getNativeSignatures collects through NativeLoader.nativeSignature.
 * dispatchResult polls the SDK and, only when nb_15 returns -1, reads three strings from nb_12(0L)
 * and calls all five callbacks in turn. Every callback logs, converts codes with
 * AstStatus.fromCode and catches any Throwable from the listener, reporting it through
 * SdkInterface.doAlert with its own CallbackErrorCode.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import app.bridge.ResultListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import java.util.ArrayList;

public class PasswordCallbackDispatcher {

    /**
     * Static, so all instances and nested callbacks share it and a new instance replaces it; while
     * null, each listener call throws inside its try and is reported as an unchecked error.
     */
    static ResultListener callback = null;

    public PasswordCallbackDispatcher(ResultListener origin) {
        callback = origin;
    }

    private static final String tag = AppLog.tagOf(PasswordCallbackDispatcher.class);

    /**
     * Sends the given callback error code to the SDK via doAlert with product VIRTUALDEVICE and
     * component JNI_KEYSTORAGE_LISTENER.
     */
    private static void reportUncheckedError(final int pCallbackErrorCode) {
        new SdkInterface().doAlert(
                ProductType.VIRTUALDEVICE.getCode(),
                ComponentId.JNI_KEYSTORAGE_LISTENER.getCode(),
                pCallbackErrorCode);
    }


    public static void dispatchResult() {
        SdkInterface si = new SdkInterface();
        // Any value other than -1 ends the call without touching the listener.
        int lHandle = si.nb_15();
        if (-1 != lHandle) {
            return;
        }

        // Indices 0 to 2 are parsed with Integer.parseInt outside the callbacks' try blocks, so an
        // array shorter than three or a non-numeric entry throws out of dispatchResult.
        String[] result = si.nb_12(0L);

        // result[0] is the error code for the open, set, change and reset callbacks; result[1] and
        // result[2] are operation type and progress for the two progress callbacks.
        PasswordNotSetCallback.onPasswordIsNotSet2();
        OpenKeystorageCallback.onOpenKeystorageEnd2(Integer.parseInt(result[0]), Integer.parseInt(result[1]), Integer.parseInt(result[2]));
        SetPasswordCallback.onSetPasswordEnd2(Integer.parseInt(result[0]));
        ChangePasswordCallback.onChangePasswordEnd2(Integer.parseInt(result[0]), Integer.parseInt(result[1]), Integer.parseInt(result[2]));
        ResetPasswordCallback.onResetPasswordEnd2(Integer.parseInt(result[0]));
    }

    /**
     * Entries follow the order of the nested classes; each holds the class, its one method name
     * and a descriptor such as (III)V for the three-int callbacks.
     */
    public Object[][] getNativeSignatures() {
        ArrayList<Object[]> result = new ArrayList<Object[]>();
        result.add(NativeLoader.nativeSignature(PasswordNotSetCallback.class));
        result.add(NativeLoader.nativeSignature(OpenKeystorageCallback.class));
        result.add(NativeLoader.nativeSignature(SetPasswordCallback.class));
        result.add(NativeLoader.nativeSignature(ChangePasswordCallback.class));
        result.add(NativeLoader.nativeSignature(ResetPasswordCallback.class));
        Object[][] out = new Object[result.size()][];
        result.toArray(out);
        return (out);
    }

    public static class PasswordNotSetCallback {
        /**
         * Maps to onSuccess, with no arguments.
         */
        public static void onPasswordIsNotSet2() {
            LOG.beginEntry(tag).appendString("onPasswordIsNotSet()").newline();
            try {
                callback.onSuccess();
            } catch (Throwable pThrowable) {
                LOG.beginEntry(tag).appendString("onPasswordIsNotSet() throws exception (").appendThrowable(pThrowable).appendString(")").newline();
                reportUncheckedError(CallbackErrorCode.UNCHECKED_EXCEPTION_ON_PASSWORD_IS_NOT_SET.getCode());
            }
        }
    }

    public static class OpenKeystorageCallback {
        /**
         * Maps to onStatusProgress with status, operation type and progress.
         */
        public static void onOpenKeystorageEnd2(final int pErrorCode, final int pOperationType, final int pProgress) {
            LOG.beginEntry(tag).appendString("onOpenKeystorageEnd(").appendEnum(AstStatus.fromCode(pErrorCode))
                    .appendString(", ").appendInt(pOperationType)
                    .appendString(", ").appendInt(pProgress)
                    .appendString(")").newline();
            try {
                callback.onStatusProgress(AstStatus.fromCode(pErrorCode), pOperationType, pProgress);
            } catch (Throwable pThrowable) {
                LOG.beginEntry(tag).appendString("onOpenKeystorageEnd() throws exception (").appendThrowable(pThrowable).appendString(")").newline();
                reportUncheckedError(CallbackErrorCode.UNCHECKED_EXCEPTION_ON_OPEN_KEYSTORAGE_END.getCode());
            }
        }
    }

    public static class SetPasswordCallback {
        /**
         * Maps to onStatus.
         */
        public static void onSetPasswordEnd2(final int pErrorCode) {
            LOG.beginEntry(tag).appendString("onSetPasswordEnd(").appendEnum(AstStatus.fromCode(pErrorCode))
                    .appendString(")").newline();
            try {
                callback.onStatus(AstStatus.fromCode(pErrorCode));
            } catch (Throwable pThrowable) {
                LOG.beginEntry(tag).appendString("onSetPasswordEnd() throws exception (").appendThrowable(pThrowable).appendString(")").newline();
                reportUncheckedError(CallbackErrorCode.UNCHECKED_EXCEPTION_ON_SET_PASSWORD_END.getCode());
            }
        }
    }

    public static class ChangePasswordCallback {
        /**
         * Maps to onErrorProgress, with the same arguments as the open callback.
         */
        public static void onChangePasswordEnd2(final int pErrorCode, final int pOperationType, final int pProgress) {
            LOG.beginEntry(tag).appendString("onChangePasswordEnd(").appendEnum(AstStatus.fromCode(pErrorCode))
                    .appendString(", ").appendInt(pOperationType)
                    .appendString(", ").appendInt(pProgress)
                    .appendString(")").newline();
            try {
                callback.onErrorProgress(AstStatus.fromCode(pErrorCode), pOperationType, pProgress);
            } catch (Throwable pThrowable) {
                LOG.beginEntry(tag).appendString("onChangePasswordEnd() throws exception (").appendThrowable(pThrowable).appendString(")").newline();
                reportUncheckedError(CallbackErrorCode.UNCHECKED_EXCEPTION_ON_CHANGE_PASSWORD_END.getCode());
            }
        }
    }

    public static class ResetPasswordCallback {
        /**
         * Maps to onError.
         */
        public static void onResetPasswordEnd2(final int pErrorCode) {
            LOG.beginEntry(tag).appendString("onResetPasswordEnd(").appendEnum(AstStatus.fromCode(pErrorCode))
                    .appendString(")").newline();
            try {
                callback.onError(AstStatus.fromCode(pErrorCode));
            } catch (Throwable pThrowable) {
                LOG.beginEntry(tag).appendString("onResetPasswordEnd() throws exception (").appendThrowable(pThrowable).appendString(")").newline();
                reportUncheckedError(CallbackErrorCode.UNCHECKED_EXCEPTION_ON_RESET_PASSWORD_END.getCode());
            }

        }
    }
}

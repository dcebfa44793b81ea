/*
 * Relays native offline-function callbacks to a single static OfflineListener, which is set by the
 * most recently constructed DeviceBridge. Each nested callback class logs its call, converts the
 * native status with AstStatus.fromCode and invokes the matching listener method. Any Throwable
 * from the listener is caught there, logged and reported through showAlert instead of propagating.
 * getCallbackClasses lists the native signatures of the five nested classes, and startSession can
 * drive all five callbacks from one native data array.
 */
package app.activation;

import app.bridge.OfflineListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;

import static app.activation.AppLog.LOG;
import static app.util.FieldClearer.logDebug;

/**
 * Forwards the native offline function callbacks to the registered listener.
 */
public class DeviceBridge {

    private final static String tag = AppLog.tagOf(DeviceBridge.class);
    /**
     * Shared by all instances and read by the static callbacks. If no bridge was constructed it is
     * null, so the listener call throws NullPointerException, and the callback's catch turns that
     * into an alert.
     */
    static OfflineListener listener;

    public DeviceBridge(OfflineListener listener) {
        // Assigns the static field through the instance, so a later bridge replaces the listener
        // for every earlier one.
        this.listener = listener;
    }

    /**
     * Reports the error code through a new SdkInterface, tagged with the virtual-device product
     * code and this listener's component code.
     */
    private static void showAlert(int errorCode) {
        SdkInterface sdk = new SdkInterface();
        sdk.doAlert(ProductType.VIRTUALDEVICE.getCode(),
                    ComponentId.JNI_OFFLINE_FUNCTIONS_LISTENER.getCode(),
                    errorCode);
    }

    /**
     * Runs all callbacks with the data from nb_12 when nb_15 reports -1.
     */
    public static void startSession() {
        SdkInterface sdk = new SdkInterface();
        // 0xFFFFFFFF is the int -1, so any other value returns without calling back.
        if(sdk.nb_15() != 0xFFFFFFFF) {
            return;
        }

        // The same array supplies every callback, read by position. The casts run here, outside
        // each callback's try block, so a ClassCastException reaches the caller instead of raising
        // an alert.
        Object[] data = sdk.nb_12( 0 );
        PinBeginCallback.onProvidePinBegin2();
        PinEndCallback.onProvidePinEnd2((int)data[0],(int)data[1],(int)data[2]);
        OtpEndCallback.onGenerateOtpEnd2((int)data[0],(String)data[1]);
        SecureSequenceEndCallback.onGenerateSecureSequenceEnd2((int)data[0], (byte[])data[1]);
        ReSyncDataEndCallback.onReSynchronizationDataEnd((int)data[0],(String)data[1],(int)data[2]);
    }

    /**
     * Return all native signatures.
     * @return  signatures.
     */
    public Object[][] getCallbackClasses() {
        // Signatures are added in a fixed order matching the callback classes below, so callers
        // receive them in that order.
        final ArrayList<Object[]> callbacks =
                new ArrayList<Object[]>();
        callbacks.add(NativeLoader.nativeSignature(PinBeginCallback.class));
        callbacks.add(NativeLoader.nativeSignature(PinEndCallback.class));
        callbacks.add(NativeLoader.nativeSignature(OtpEndCallback.class));
        callbacks.add(NativeLoader
                .nativeSignature(SecureSequenceEndCallback.class));
        callbacks.add(NativeLoader
                .nativeSignature(ReSyncDataEndCallback.class));
        // toArray fills the pre-sized array in place, giving one signature row per callback class.
        final Object[][] result = new Object[callbacks.size()][];
        callbacks.toArray(result);
        return result;
    }

    public static class PinBeginCallback {
        public static void onProvidePinBegin2() {
            logDebug(LOG, tag, "onProvidePinBegin()");
            // Throwable, not only Exception, is caught, so even errors thrown by the listener
            // never leave this method.
            try {
                listener.onProvidePinBegin();
            } catch (Throwable t) {
                LOG.beginEntry(tag).appendString(
                        "onProvidePinBegin() throws exception (")
                        .appendThrowable(t)
                        .appendString(")").newline();
                showAlert(ListenerErrorCode.UNCHECKED_EXCEPTION_ON_PROVIDE_PIN_BEGIN.getCode());
            }
        }
    }

    public static class PinEndCallback {
        public static void onProvidePinEnd2(final int status, final int piTransId, final int piDialogResult) {
            LOG.beginEntry(tag).appendString("onProvidePinEnd(")
                    .appendEnum(AstStatus.fromCode(status)).appendString(", ")
                    .appendInt(piTransId).appendString(", ")
                    .appendInt(piDialogResult).appendString(")").newline();
            try {
                // The static listener is read once into a local, so the status, id and dialog
                // result all go to the same instance.
                final OfflineListener pinHandler = listener;
                pinHandler.onProvidePinEnd(
                    AstStatus.fromCode(status),
                    piTransId,
                    piDialogResult);
            } catch (final Throwable t) {
                LOG.beginEntry(tag).appendString(
                        "onProvidePinEnd() throws exception (")
                        .appendThrowable(t)
                        .appendString(")").newline();
                showAlert(ListenerErrorCode.UNCHECKED_EXCEPTION_ON_PROVIDE_PIN_END.getCode());
            }
        }
    }

    public static class OtpEndCallback {
        public static void onGenerateOtpEnd2(
                final int status, final String otp) {
            // Only the status is logged; the OTP string is not written to the log.
            LOG.beginEntry(tag).appendString(
                    "onGenerateOtpEnd(").appendEnum(
                    AstStatus.fromCode(status)).appendString(")").newline();
            try {
                final OfflineListener pinHandler = listener;
                pinHandler.onGenerateOtpEnd(AstStatus.fromCode(status), otp);
            } catch (Throwable t) {
                LOG.beginEntry(tag).appendString(
                        "onGenerateOtpEnd() throws exception (")
                        .appendThrowable(t)
                        .appendString(")").newline();
                showAlert(ListenerErrorCode.UNCHECKED_EXCEPTION_ON_GENERATE_OTP_END.getCode());
            }
        }
    }

    public static class SecureSequenceEndCallback {
        public static void onGenerateSecureSequenceEnd2(
                final int status, final byte[] secureSequence) {
            LOG.beginEntry(tag).appendString(
                    "onGenerateSecureSequenceEnd(").appendEnum(
                    AstStatus.fromCode(status)).appendString(")").newline();
            try {
                // The sequence bytes are passed to the listener as received and are not logged.
                final OfflineListener pinHandler = listener;
                pinHandler.onGenerateSecureSequenceEnd(
                    AstStatus.fromCode(status), secureSequence);
            } catch (final Throwable t) {
                LOG.beginEntry(tag).appendString(
                        "onGenerateSecureSequenceEnd() throws exception (")
                        .appendThrowable(t)
                        .appendString(")").newline();
                showAlert(ListenerErrorCode.UNCHECKED_EXCEPTION_ON_GENERATE_SECURE_SEQUENCE_END.getCode());
            }
        }
    }

    public static class ReSyncDataEndCallback {
        public static void onReSynchronizationDataEnd(
                final int status, final String transactionId, final int initialCounter) {
            LOG.beginEntry(tag).appendString(
                    "onGetReSynchronizationDataEnd(").appendEnum(
                    AstStatus.fromCode(status)).appendString(")").newline();
            // The transaction id and initial counter reach the listener, but only the status is
            // logged.
            try {
                final OfflineListener pinHandler = listener;
                pinHandler.onGetReSynchronizationDataEnd(AstStatus.fromCode(status), transactionId, initialCounter);
            } catch (final Throwable t) {
                LOG.beginEntry(tag).appendString(
                        "onGetReSynchronizationDataEnd() throws exception (")
                        .appendThrowable(t)
                        .appendString(")").newline();
                showAlert(ListenerErrorCode.UNCHECKED_EXCEPTION_ON_GET_RE_SYNCHRONIZATION_DATA_END.getCode());
            }
        }
    }
}

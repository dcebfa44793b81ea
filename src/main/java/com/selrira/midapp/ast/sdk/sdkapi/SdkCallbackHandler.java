/*
 * Converts integer-coded SDK events into model enums and forwards them to one delegate held in a
 * static field, so every dispatcher sees whichever delegate the constructor or setCallback stored
 * last. getHandlerClasses gathers a NativeLoader signature for each nested handler class, and
 * dispatchPendingEvents polls the shared SdkInterface before calling the dispatchers in a fixed
 * order. Log-message events go to a separate static AppLogger rather than to the delegate. Some
 * dispatchers also write DeviceInformation settings (certificate, passphrase, count, name, state)
 * or notify UpdateDispatcher. Where such a write sits relative to the delegate call decides
 * whether a delegate failure skips it.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import app.activation.ComponentId;
import app.activation.ConfigReader;
import app.activation.DeviceInformation;
import app.activation.InformationPayload;
import app.activation.NativeLoader;
import app.activation.AppLog;
import app.activation.UpdateDispatcher;
import app.bridge.AppLogger;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.LogLevel;
import app.bridge.model.OwnerType;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

/**
 * Each nested class exposes one static dispatch method that turns raw integer codes into model
 * enums and hands them to the shared delegate. Every dispatch catches Throwable, writes it to the
 * log and raises a virtual-device alert with a code specific to that event.
 */
public class SdkCallbackHandler {

    /**
     * Tag derived from this class through AppLog.tagOf; used for every AppLog entry written here,
     * both by logCallbackException and by the invalid-parameter entry in AppConfigParameter.
     */
    private static final String TAG = AppLog.tagOf(SdkCallbackHandler.class);

    /**
     * Static, so it is shared by every instance and every nested dispatcher. Any dispatcher that
     * calls it while it is still null throws NullPointerException inside its try block, which is
     * then logged and turned into that event's alert. AppConfigParameter passes it on to
     * ConfigReader.
     */
    protected static LoggingDelegate callback;
    /**
     * Read only by ReceiveLogMessage; while it is null, incoming log messages are dropped without
     * any log entry or alert.
     */
    protected static AppLogger listener;
    protected static int errorCount = 0;

    /**
     * Used only by dispatchPendingEvents; alertVirtualDevice builds its own SdkInterface for each
     * alert instead of using this one.
     */
    private static SdkInterface sdkInstance;

    static {
        // Runs once when the class is loaded, so the instance exists before any static method here
        // can be called.
        sdkInstance = new SdkInterface();
    }

    /**
     * Writes the static delegate through an instance reference, so constructing a second handler
     * replaces the delegate for all dispatchers, including ones triggered through the first
     * handler.
     */
    public SdkCallbackHandler(LoggingDelegate callback) {
        this.callback = callback;
    }

    /**
     * Sends an alert tagged with the VIRTUALDEVICE product code and the JNI_SDK_LISTENER component
     * code, plus the event-specific code from the caller. It is only called from catch blocks and
     * has no catch of its own, so an exception thrown by doAlert leaves the dispatch method
     * uncaught.
     */
    private static void alertVirtualDevice(int errorMessage){
        new SdkInterface().doAlert(ProductType.VIRTUALDEVICE.getCode(),
                ComponentId.JNI_SDK_LISTENER.getCode(), errorMessage);
    }

    /**
     * Records the failure twice: once as an AppLog entry under TAG, and once through Android's
     * Log.e. For the name "onActivationBegin()" the AppLog text reads "onActivationBegin() throws
     * exception (" followed by the throwable and ")".
     */
    private static void logCallbackException(String e, Throwable t) {
        AppLog.LOG.beginEntry(TAG)
                .appendRaw(e)
                .appendString(" throws exception (")
                .appendThrowable(t)
                .appendString(")")
                .newline();

        // The three-argument Log.e also writes the throwable's stack trace, which the AppLog entry
        // may not include.
        Log.e("AstSdk", "Uncaught exception in " + e, t);
    }


    public static void dispatchPendingEvents(){
        int eventType;

        eventType = sdkInstance.nb_15();
        // Returns at once unless nb_15 yields -1; only in that case are arguments fetched and the
        // dispatchers run.
        if (eventType != -1)
            return;

        // nb_12 is called with 0L, and the single array it returns is shared by every dispatch
        // call below, each one reading its parameters from index 0 upward.
        String[] arguments = sdkInstance.nb_12(0L);

        ActivationBegin.dispatch((Integer) (Object) arguments[0]);
        ActivationEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        LoginBegin.dispatch((Integer) (Object) arguments[0], (List) (Object) arguments[1]);
        LoginEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (String) arguments[2], (String) arguments[3], (Integer) (Object) arguments[4], (Integer) (Object) arguments[5]);
        ReActivationEnd.dispatch((Integer) (Object) arguments[0]);
        PinChangeBegin.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        PinChangeEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (Integer) (Object) arguments[2]);
        ServerConnection.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        DeviceConnection.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        TransactionBlockBegin.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        TransactionBlockEnd.dispatch((Integer) (Object) arguments[0]);
        TransactionBegin.dispatch((Integer) (Object) arguments[0], (String) arguments[1], (Integer) (Object) arguments[2]);
        TransactionEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        DisplayMessage.dispatch((Integer) (Object) arguments[0], (String) arguments[1], (Integer) (Object) arguments[2]);
        InfoHardwareDisplayMessageBegin.dispatch();
        InfoHardwareDisplayMessageEnd.dispatch();
        InfoHardwareTransactionBegin.dispatch();
        InfoHardwareTransactionEnd.dispatch();
        PinRequiredBegin.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        PinRequiredEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (Integer) (Object) arguments[2]);
        Alert.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (Integer) (Object) arguments[2]);
        AppConfigParameter.dispatch((Integer) (Object) arguments[0]);
        CertificateDataAvailable.dispatch((Integer) (Object) arguments[0], (byte[]) (Object) arguments[1]);
        TransportPinBegin.dispatch((Integer) (Object) arguments[0]);
        TransportPinEnd.dispatch((Integer) (Object) arguments[0]);
        PinUnblockBegin.dispatch();
        PinUnblockEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        SetPropertyBegin.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        SetPropertyEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (Integer) (Object) arguments[2], (Integer) (Object) arguments[3]);
        GetPropertyBegin.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        GetPropertyEnd.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], (byte[]) (Object) arguments[2], (Integer) (Object) arguments[3], (Integer) (Object) arguments[4], (Integer) (Object) arguments[5]);
        InformationAvailable.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1], arguments[2], arguments[3], arguments[4]);
        Report.dispatch((Integer) (Object) arguments[0], (Integer) (Object) arguments[1]);
        DeactivateEnd.dispatch((Integer) (Object) arguments[0], (List) (Object) arguments[1]);
        DetectHwDevicesEnd.dispatch((Integer) (Object) arguments[0], (List) (Object) arguments[1]);
        ConnectHwDeviceEnd.dispatch((Integer) (Object) arguments[0]);
        DisconnectHwDeviceEnd.dispatch((Integer) (Object) arguments[0]);
        RegisterOfflineFunctionsEnd.dispatch((Integer) (Object) arguments[0]);
        PropertySynchronization.dispatch((String) arguments[0], (Integer) (Object) arguments[1], (Integer) (Object) arguments[2], (Integer) (Object) arguments[3]);
        BusyBegin.dispatch();
        BusyEnd.dispatch();
        SetUserIdEnd.dispatch((Integer) (Object) arguments[0]);
        UrlBlocked.dispatch((String) arguments[0], (Integer) (Object) arguments[1]);
        ReceiveLogMessage.dispatch((String) arguments[0], (Integer) (Object) arguments[1]);
        RegisterMessagingEnd.dispatch((Integer) (Object) arguments[0]);
    }

    /**
     * Writes the static listener, so the change is seen by the next ReceiveLogMessage dispatch
     * from any instance; passing null switches log forwarding off.
     */
    public void setListener(AppLogger listener) {
        this.listener = listener;
    }

    /**
     * Same static field the constructor sets; whichever of the two runs last decides the delegate
     * for all dispatchers.
     */
    public void setCallback(LoggingDelegate callback) {
        this.callback = callback;
    }

    /**
     * Adds one NativeLoader.nativeSignature result for each of the 45 nested handler classes, then
     * returns them as rows of a two-dimensional array. Row order follows the add calls below, not
     * the order of the class declarations or of dispatchPendingEvents.
     */
    public Object[][] getHandlerClasses() {
        final List<Object> handlerClasses = new ArrayList<Object>();

        handlerClasses.add(NativeLoader.nativeSignature(AppConfigParameter.class));
        handlerClasses.add(NativeLoader.nativeSignature(ActivationBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(ActivationEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(Alert.class));
        handlerClasses.add(NativeLoader.nativeSignature(CertificateDataAvailable.class));
        handlerClasses.add(NativeLoader.nativeSignature(ConnectHwDeviceEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(DeactivateEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(DetectHwDevicesEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(DeviceConnection.class));
        handlerClasses.add(NativeLoader.nativeSignature(DisconnectHwDeviceEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(DisplayMessage.class));
        handlerClasses.add(NativeLoader.nativeSignature(GetPropertyBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(GetPropertyEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(InfoHardwareDisplayMessageBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(InfoHardwareDisplayMessageEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(InfoHardwareTransactionBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(InfoHardwareTransactionEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(InformationAvailable.class));
        handlerClasses.add(NativeLoader.nativeSignature(LoginBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(LoginEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinChangeBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinChangeEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinRequiredBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinRequiredEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinUnblockBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(PinUnblockEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(ReActivationEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(Report.class));
        handlerClasses.add(NativeLoader.nativeSignature(ServerConnection.class));
        handlerClasses.add(NativeLoader.nativeSignature(SetPropertyBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(SetPropertyEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransactionBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransactionBlockBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransactionBlockEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransactionEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransportPinBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(TransportPinEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(RegisterOfflineFunctionsEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(PropertySynchronization.class));
        handlerClasses.add(NativeLoader.nativeSignature(BusyBegin.class));
        handlerClasses.add(NativeLoader.nativeSignature(BusyEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(SetUserIdEnd.class));
        handlerClasses.add(NativeLoader.nativeSignature(UrlBlocked.class));
        handlerClasses.add(NativeLoader.nativeSignature(ReceiveLogMessage.class));
        handlerClasses.add(NativeLoader.nativeSignature(RegisterMessagingEnd.class));

        // Sized exactly to the list, so toArray fills this array in place and returns it instead
        // of allocating a new one. Every signature object must be an Object[], or toArray throws
        // ArrayStoreException.
        final Object[][] signatures = new Object[handlerClasses.size()][];

        handlerClasses.toArray(signatures);

        return signatures;
    }

    /*
      * Mobile Authentication Callback functions
      */
    public static class ActivationBegin {
        /**
         * Decodes the product code through ProductType.fromCode and passes only that enum to
         * onActivationBegin.
         */
        public static void dispatch(int product) {
            try {
                callback.onActivationBegin(ProductType.fromCode(product));
            } catch (Throwable e) {
                logCallbackException("onActivationBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_ACTIVATION_BEGIN.getCode());
            }
        }
    }

    public static class ActivationEnd {
        /**
         * The status is decoded once for the delegate and again for each comparison in the update
         * check; because the update call comes after the delegate, a delegate failure also
         * prevents the update notification.
         */
        public static void dispatch(int product, int status) {
            try {
                callback.onActivationEnd(ProductType.fromCode(product), AstStatus.fromCode(status));
                // The update check runs only after onActivationEnd returns normally. If the delegate
                // throws, the update notification is skipped. UPDATE_AVAILABLE and
                // UPDATE_NECESSARY both trigger it.
                if (AstStatus.fromCode(status).equals(AstStatus.UPDATE_AVAILABLE)
                        || AstStatus.fromCode(status).equals(AstStatus.UPDATE_NECESSARY)){
                    UpdateDispatcher.updateStatusReceived2(ProductType.fromCode(product));
                }
            } catch (Throwable e) {
                logCallbackException("onActivationEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_ACTIVATION_END.getCode());
            }
        }
    }

    public static class LoginBegin {
        /**
         * The authenticator list is passed through unchanged, null included; only the product code
         * is decoded.
         */
        public static void dispatch(int product, List<String> systemOfferedAuthenticators) {
            try {
                callback.onLoginBegin(ProductType.fromCode(product), systemOfferedAuthenticators);
            } catch (Throwable e) {
                logCallbackException("onLoginBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_LOGIN_BEGIN.getCode());
            }
        }
    }

    public static class LoginEnd {
        /**
         * The two strings and the pinStatus and logonTimeout ints go to the delegate unchanged;
         * only product and status are decoded.
         */
        public static void dispatch(int product, int status, String offlineAuthenticator, String activationToken,
                                    int pinStatus, int logonTimeout) {
            try {
                callback.onLoginEnd(ProductType.fromCode(product), AstStatus.fromCode(status),
                        offlineAuthenticator, activationToken,
                        pinStatus, logonTimeout);
                // Every status except OK and UPDATE_AVAILABLE clears the stored certificate and
                // value. That includes UPDATE_NECESSARY, which then also triggers the update
                // notification below. The delegate runs first, so if onLoginEnd throws, the store is
                // left unchanged.
                if (!AstStatus.fromCode(status).equals(AstStatus.UPDATE_AVAILABLE) &&
                        !AstStatus.fromCode(status).equals(AstStatus.OK)){
                    // Clears the same certificate slot that CertificateDataAvailable fills and the
                    // passphrase slot that the TENANT_ID case of InformationAvailable fills.
                    DeviceInformation.INSTANCE.getSettings().setCertificate(null);
                    DeviceInformation.INSTANCE.getSettings().setPassphrase(null);
                }

                // Runs after the clearing step, so for UPDATE_NECESSARY the certificate and
                // passphrase are already null when updateStatusReceived2 is called; for OK neither
                // step runs.
                if (AstStatus.fromCode(status).equals(AstStatus.UPDATE_AVAILABLE)
                        || AstStatus.fromCode(status).equals(AstStatus.UPDATE_NECESSARY)){
                    UpdateDispatcher.updateStatusReceived2(ProductType.fromCode(product));
                }

            } catch (Throwable e) {
                logCallbackException("onLoginEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_LOGIN_END.getCode());
            }
        }
    }

    public static class ReActivationEnd {
        /**
         * Gets no product code, so unlike ActivationEnd and LoginEnd the update notification
         * always names VIRTUALDEVICE.
         */
        public static void dispatch(int status) {
            try {
                callback.onReActivationEnd(AstStatus.fromCode(status));

            if (AstStatus.fromCode(status).equals(AstStatus.UPDATE_AVAILABLE)
                    || AstStatus.fromCode(status).equals(AstStatus.UPDATE_NECESSARY)){
                // Reached only when onReActivationEnd returned normally and the status is
                // UPDATE_AVAILABLE or UPDATE_NECESSARY.
                UpdateDispatcher.updateStatusReceived2(ProductType.VIRTUALDEVICE);
            }
            } catch (Throwable e) {
                logCallbackException("onReActivationEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_RE_ACTIVATION_END.getCode());
            }
        }
    }

    public static class PinChangeBegin {
        /**
         * Both ints are decoded, product through ProductType and status through AstStatus, before
         * the delegate is called.
         */
        public static void dispatch(int product, int status) {
            try {
                callback.onPinChangeBegin(ProductType.fromCode(product), AstStatus.fromCode(status));
            } catch (Throwable e) {
                logCallbackException("onPinChangeBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_CHANGE_BEGIN.getCode());
            }
        }
    }

    public static class PinChangeEnd {
        /**
         * pinStatus stays a raw int; only product and status become enums.
         */
        public static void dispatch(int product, int status, int pinStatus) {
            try {
                callback.onPinChangeEnd(ProductType.fromCode(product), AstStatus.fromCode(status), pinStatus);
            } catch (Throwable e) {
                logCallbackException("onPinChangeEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_CHANGE_END.getCode());
            }
        }
    }

    public static class ServerConnection {
        /**
         * The connection state is decoded through ConnectionState; an exception thrown by either
         * fromCode call is handled like a delegate failure.
         */
        public static void dispatch(int product, int connectionState) {
            try {
                callback.onServerConnection(ProductType.fromCode(product), ConnectionState.fromCode(connectionState));
            } catch (Throwable e) {
                logCallbackException("onServerConnection()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_SERVER_CONNECTION.getCode());
            }
        }
    }

    public static class DeviceConnection {
        /**
         * Same decoding as ServerConnection, but it calls onDeviceConnection and raises a
         * different alert code on failure.
         */
        public static void dispatch(int product, int connectionState) {
            try {
                callback.onDeviceConnection(ProductType.fromCode(product), ConnectionState.fromCode(connectionState));
            } catch (Throwable e) {
                logCallbackException("onDeviceConnection()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_DEVICE_CONNECTION.getCode());
            }
        }
    }

    public static class TransactionBlockBegin {
        /**
         * doi is passed on as a raw int; only the product is decoded.
         */
        public static void dispatch(int product, int doi) {
            try {
                callback.onTransactionBlockBegin(ProductType.fromCode(product), doi);
            } catch (Throwable e) {
                logCallbackException("onTransactionBlockBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSACTION_BLOCK_BEGIN.getCode());
            }
        }
    }

    public static class TransactionBlockEnd {
        /**
         * Takes only a product code, which is decoded before onTransactionBlockEnd is called.
         */
        public static void dispatch(int product) {
            try {
                callback.onTransactionBlockEnd(ProductType.fromCode(product));
            } catch (Throwable e) {
                logCallbackException("onTransactionBlockEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSACTION_BLOCK_END.getCode());
            }
        }
    }

    public static class TransactionBegin {
        /**
         * The transaction text is passed unchanged, null included, while the confirmation type is
         * decoded through ConfirmationType.
         */
        public static void dispatch(int product, String transactionText, int confirmationType) {
            try {
                callback.onTransactionBegin(ProductType.fromCode(product), transactionText, ConfirmationType.fromCode(confirmationType));
            } catch (Throwable e) {
                logCallbackException("onTransactionBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSACTION_BEGIN.getCode());
            }
        }
    }

    public static class TransactionEnd {
        /**
         * Status is decoded through AstStatus with no follow-up work after the delegate call,
         * unlike the activation and login end handlers.
         */
        public static void dispatch(int product, int status) {
            try {
                callback.onTransactionEnd(ProductType.fromCode(product), AstStatus.fromCode(status));
            } catch (Throwable e) {
                logCallbackException("onTransactionEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSACTION_END.getCode());
            }
        }
    }

    public static class DisplayMessage {
        /**
         * The message text passes unchanged and the severity int is decoded through Severity.
         */
        public static void dispatch(int product, String displayMessage, int severity) {
            try {
                callback.onDisplayMessage(ProductType.fromCode(product), displayMessage, Severity.fromCode(severity));
            } catch (Throwable e) {
                logCallbackException("onDisplayMessage()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_DISPLAY_MESSAGE.getCode());
            }
        }
    }

    public static class InfoHardwareDisplayMessageBegin {
        /**
         * With no arguments to decode, the only thing that can fail is the delegate call itself,
         * including the case where no delegate is set.
         */
        public static void dispatch() {
            try {
                callback.onInfoHardwareDisplayMessageBegin();
            } catch (Throwable e) {
                logCallbackException("onInfoHardwareDisplayMessageBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_DISPLAY_MESSAGE_BEGIN.getCode());
            }
        }
    }

    public static class InfoHardwareDisplayMessageEnd {
        /**
         * Same shape as the begin handler, with its own alert code so the two failures can be told
         * apart.
         */
        public static void dispatch() {
            try {
                callback.onInfoHardwareDisplayMessageEnd();
            } catch (Throwable e) {
                logCallbackException("onInfoHardwareDisplayMessageEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_DISPLAY_MESSAGE_END.getCode());
            }
        }
    }

    public static class InfoHardwareTransactionBegin {
        /**
         * Forwards with no arguments; a failure is reported under this handler's own alert code.
         */
        public static void dispatch() {
        try {
                callback.onInfoHardwareTransactionBegin();
            } catch (Throwable e) {
                logCallbackException("onInfoHardwareTransactionBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_TRANSACTION_BEGIN.getCode());
            }
        }
    }

    public static class InfoHardwareTransactionEnd {
        /**
         * Forwards with no arguments; a failure is reported under this handler's own alert code.
         */
        public static void dispatch() {
            try {
                callback.onInfoHardwareTransactionEnd();
            } catch (Throwable e) {
                logCallbackException("onInfoHardwareTransactionEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_TRANSACTION_END.getCode());
            }
        }
    }

    public static class PinRequiredBegin {
        /**
         * The pin message int is decoded through PinEvent, not AstStatus.
         */
        public static void dispatch(int product, int pinMessage) {
            try {
                callback.onPinRequiredBegin(ProductType.fromCode(product), PinEvent.fromCode(pinMessage));
            } catch (Throwable e) {
                logCallbackException("onPinRequiredBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_REQUIRED_BEGIN.getCode());
            }
        }
    }

    public static class PinRequiredEnd {
        /**
         * Mirrors PinChangeEnd: product and status are decoded and pinStatus passes as a raw int.
         */
        public static void dispatch(int product, int status, int pinStatus) {
            try {
                callback.onPinRequiredEnd(ProductType.fromCode(product), AstStatus.fromCode(status), pinStatus);
            } catch (Throwable e) {
                logCallbackException("onPinRequiredEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_REQUIRED_END.getCode());
            }
        }
    }

    public static class Alert {
        /**
         * The source code is decoded as a ProductType, while priority and message reach onAlert as
         * raw ints. A failure here raises a new alert through alertVirtualDevice, not back through
         * this dispatcher.
         */
        public static void dispatch(int source, int priority, int message) {
            try {
                callback.onAlert(ProductType.fromCode(source), priority, message);
            } catch (Throwable e) {
                logCallbackException("onAlert()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_ALERT.getCode());
            }
        }
    }

    /*
      * Mobile Authentication configuration specific callback functions
      */
    public static class AppConfigParameter {
        /**
         * Has three kinds of result: the configured value wrapped in a String array, an empty
         * array when SdkStatusException is thrown, or null after any other Throwable. A new
         * ConfigReader is built from the current delegate on each call.
         */
        public static String[] dispatch(int key) {
            try {



                // Serves both as the toArray target for WHITELIST and as the default return.
                // Worked example: an empty whitelist makes toArray set slot 0 to null and return
                // {null}; one entry "a" returns this same array as {"a"}; three entries return a
                // newly allocated array of length three.
                final String[] result = { "" };
                final ConfigReader configReader = new ConfigReader(callback);
                // If fromValue yields null, the switch below throws NullPointerException, which
                // the outer catch turns into a null return plus an alert.
                final ConfigKey configKey = ConfigKey.fromValue(key);

                try {
                    switch (configKey) {
                        case WHITELIST:
                            final List<String> configList = configReader.getConfigList(configKey);
                            return configList.toArray(result);
                        case ALLOWED_HOST_DEVICES:
                        case CERTIFICATE_POLICY:
                        case WEB_VIEW_ERROR_PAGE:
                        case CONFIG_BUNDLE:
                            // Each of these keys is read as a String and wrapped in a one-element
                            // array.
                            return new String[] { configReader.getConfig(String.class, configKey) };
                        case SERVER_BUSY_TIMEOUT:
                            // The Integer result is unboxed, so a null from getConfig throws
                            // NullPointerException and ends in the outer catch with a null return.
                            final int value = configReader.getConfig(Integer.class, configKey);
                            // The timeout is also stored in the settings through setState before
                            // the text form is returned, e.g. 30 is stored and returned as {"30"}.
                            DeviceInformation.INSTANCE.getSettings().setState(value);
                            return new String[] { Integer.toString(value) };
                        case CONNECTION_RETRY_COUNTER:
                        case CONNECTION_RETRY_INTERVAL:
                            return new String[] { Integer.toString(configReader.getConfig(Integer.class, configKey)) };
                        case ALLOW_OFFLINE_PIN_VERIFICATION:
                        case USE_DEVICE_NAME_HARDWARE:
                        case USE_DEVICE_NAME_SOFTWARE:
                            // Boolean.toString yields "true" or "false"; as with the integer keys,
                            // a null result fails on unboxing and leads to a null return.
                            return new String[] { Boolean.toString(configReader.getConfig(Boolean.class, configKey)) };
                        case USER_CREDENTIALS_PATH:
                        case LANGUAGE:
                        case WEB_VIEW_BASIC_AUTH:
                        case BROWSER_ERROR_CODES:
                        case BLUETOOTH_DISABLE_TIMEOUT:
                            // These keys are refused on purpose: the exception is caught just
                            // below, logged with the key, and the method returns an empty array
                            // without raising an alert.
                            throw new SdkStatusException(ComponentId.ROUTER,
                                    SdkErrorCode.UNKNOWN_PARAMETER_ERROR.getCode());
                        default:
                            // Any key not named above returns {""}, the initial content of result.
                            return result;
                    }
                } catch (SdkStatusException exception) {
                    // Only SdkStatusException is handled here: the entry names the key and the
                    // exception, and no alert is raised, unlike the outer catch.
                    AppLog.LOG.beginEntry(TAG).appendString("Invalid parameter ").appendEnum(configKey)
                            .appendThrowable(exception).newline();
                }

                // Reached only after the SdkStatusException branch, because every case in the
                // switch otherwise returns or throws.
                return new String[] {};
            } catch (Throwable e) {
                logCallbackException("getAppConfigParameter()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_GET_APP_CONFIG_PARAMETER.getCode());
                // Unexpected failures return null, which callers can tell apart from the empty
                // array used for refused keys.
                return null;
            }
        }
    }

    /*
      * Mobile Authentication functions for certificates
      */
    public static class CertificateDataAvailable {

        /**
         * Parses the bytes as an X.509 certificate and stores it before the delegate runs. If
         * parsing or the cast fails, nothing is stored and onCertificateDataAvailable is never
         * called. Null data makes the ByteArrayInputStream constructor throw NullPointerException,
         * which goes the same way.
         */
        public static void dispatch(int product, byte[] certificateData) {
            try {
                final BufferedInputStream inputStream = new BufferedInputStream(
                        new ByteArrayInputStream(certificateData));
                // generateCertificate reads a single certificate from the stream; its result is
                // cast to X509Certificate before it goes into the settings.
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                DeviceInformation.INSTANCE.getSettings().setCertificate((X509Certificate)cf.generateCertificate(inputStream));

                // The delegate gets the original byte array, not the parsed certificate.
                callback.onCertificateDataAvailable(ProductType.fromCode(product), certificateData);
            } catch (Throwable e) {
                logCallbackException("onCertificateDataAvailable()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_CERTIFICATE_DATA_AVAILABLE.getCode());
            }
        }
    }

    /*
      * Smart Card Transport lock handling callback handlers
      */
    public static class TransportPinBegin {
        /**
         * The only argument is decoded through SmartCardStatus; no product code is involved.
         */
        public static void dispatch(int smartCardStatus) {
            try {
                callback.onTransportPinBegin(SmartCardStatus.fromCode(smartCardStatus));
            } catch (Throwable e) {
                logCallbackException("onTransportPinBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSPORT_PIN_BEGIN.getCode());
            }
        }
    }

    public static class TransportPinEnd {
        /**
         * Status is decoded through AstStatus; no product code is passed.
         */
        public static void dispatch(int status) {
            try {
                callback.onTransportPinEnd(AstStatus.fromCode(status));
            } catch (Throwable e) {
                logCallbackException("onTransportPinEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_TRANSPORT_PIN_END.getCode());
            }
        }
    }

    /*
      * Mobile Authentication functions for PIN handling
      */
    public static class PinUnblockBegin {
        /**
         * Forwards with no arguments, so only the delegate call can fail.
         */
        public static void dispatch() {
            try {
                callback.onPinUnblockBegin();
            } catch (Throwable e) {
                logCallbackException("onPinUnblockBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_UNBLOCK_BEGIN.getCode());
            }
        }
    }

    public static class PinUnblockEnd {
        /**
         * Status is decoded, and pinStatus stays a raw int as in the other PIN end handlers.
         */
        public static void dispatch(int status, int pinStatus) {
            try {
                callback.onPinUnblockEnd(AstStatus.fromCode(status), pinStatus);
            } catch (Throwable e) {
                logCallbackException("onPinUnblockEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PIN_UNBLOCK_END.getCode());
            }
        }
    }

    /*
      * Mobile Authentication functions for property handling
      */
    public static class SetPropertyBegin {
        /**
         * The property code is decoded through AstStatus.fromCode and handed to onSetPropertyBegin
         * as that type.
         */
        public static void dispatch(int product, int property) {
            try {
                callback.onSetPropertyBegin(ProductType.fromCode(product), AstStatus.fromCode(property));
            } catch (Throwable e) {
                logCallbackException("onSetPropertyBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_SET_PROPERTY_BEGIN.getCode());
            }
        }
    }

    public static class SetPropertyEnd {
        /**
         * global and hardware reach the delegate as raw ints; product and property are decoded as
         * in SetPropertyBegin.
         */
        public static void dispatch(int product, int property, int global, int hardware) {
            try {
                callback.onSetPropertyEnd(ProductType.fromCode(product), AstStatus.fromCode(property), global, hardware);
            } catch (Throwable e) {
                logCallbackException("onSetPropertyEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_SET_PROPERTY_END.getCode());
            }
        }
    }

    public static class GetPropertyBegin {
        /**
         * Decodes product and property the same way as SetPropertyBegin.
         */
        public static void dispatch(int product, int property) {
            try {
                callback.onGetPropertyBegin(ProductType.fromCode(product), AstStatus.fromCode(property));
            } catch (Throwable e) {
                logCallbackException("onGetPropertyBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_GET_PROPERTY_BEGIN.getCode());
            }
        }
    }

    public static class GetPropertyEnd {
        /**
         * byteValue, intValue and boolValue pass through untouched and asnType is decoded through
         * AsnType; the delegate gets all three value forms together.
         */
        public static void dispatch(int product, int property, byte[] byteValue, int asnType, int intValue, int boolValue) {
            try {
                callback.onGetPropertyEnd(ProductType.fromCode(product), AstStatus.fromCode(property), byteValue, AsnType.fromCode(asnType), intValue, boolValue);
            } catch (Throwable e) {
                logCallbackException("onGetPropertyEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_GET_PROPERTY_END.getCode());
            }
        }
    }

    /*
       * If no secondValue and thirdValue are expected, leave them NULL.
       * Please pay attention that the third parameter expects a ByteArray (byte[])
       */
    public static class InformationAvailable {
          /**
           * Picks the value to forward from the property code; some cases also store data in
           * DeviceInformation settings before the delegate runs. The product code is decoded
           * through ClientType, not ProductType, and unlisted properties end the call without
           * notifying anyone.
           */
          public static void dispatch(int product, int systemProperty, Object firstValue, Object secondValue, Object thirdValue) {
              try {
                  Object value;
                  switch (DeviceProperty.fromCode(systemProperty)) {
                      /*
                      Primitive
                       */
                      case LOCAL_KS_DEVICE_NAME:
                      case DEVICE_HARDWARE_VERSION:
                      case DEVICE_SERIAL_NUMBER:
                          /*
                          Auf byte[] casten
                           */
                          value = byte[].class.cast(firstValue);
                          break;
                      case DEVICE_ID:
                          /*
                          Auf int casten
                           */
                          value = Integer.class.cast(firstValue);
                          // The same value is also stored in the settings through setCount, so a
                          // DEVICE_ID event changes settings even if the delegate later fails.
                          DeviceInformation.INSTANCE.getSettings().setCount(Integer.class.cast(firstValue));
                          break;
                      case TENANT_ID:
                          // The bytes are decoded with the platform default charset and stored as
                          // the passphrase before the delegate call. A null firstValue makes the
                          // String constructor throw NullPointerException, so nothing is stored or
                          // forwarded.
                          DeviceInformation.INSTANCE.getSettings().setPassphrase((new String(byte[].class.cast(firstValue))));
                          // The delegate receives the raw bytes, not the decoded string.
                          value = byte[].class.cast(firstValue);
                          break;

                      case OFFLINE_KEYSTORE_PASSWORD_RESET_NECESSARY:
                          // For this property the delegate receives null and only the property
                          // itself carries the information.
                          value = null;
                          break;
                      case MASS_ACTIVATION_NECESSARY:
                          // Like the case above, the delegate receives a null value.
                          value = null;
                          break;

                      case SDK_VERSION:
                          // The SDK_VERSION bytes are decoded with the default charset and stored
                          // through setName; the raw bytes are forwarded.
                          DeviceInformation.INSTANCE.getSettings().setName(new String(byte[].class.cast(firstValue)));
                          value = byte[].class.cast(firstValue);
                          break;

                      case DEVICE_INFORMATION:
                          /*
                          Entity
                           */
                          try {
                              // Builds the payload from all three arguments: an Integer code, a
                              // String text and byte[] data, matching the note above the class.
                              value = new InformationPayload();
                              ((InformationPayload)value).setCode(Integer.class.cast(firstValue));
                              ((InformationPayload)value).setText(String.class.cast(secondValue));
                              ((InformationPayload)value).setData(byte[].class.cast(thirdValue));

                          } catch (Exception e){
                              // the raw first value is passed on if the payload cannot be built
                              value = firstValue;
                              // This inner catch takes only Exception: the failure is logged but
                              // no alert is raised, and the delegate call below still runs.
                              logCallbackException("OnInformationAvailableClass()", e);
                          }
                          break;

                      case UNSUPPORTED_HOST_DEVICE:
                          // The delegate receives null, as for the other flag-style properties.
                          value = null;
                          break;

                      default:
                          // Unlisted property codes end the call here with no delegate call, log
                          // entry or alert.
                          return ;
                  }
              // DeviceProperty.fromCode is called a second time here, so the delegate receives the
              // constant chosen by the switch only if fromCode returns the same result each time.
              callback.onInformationAvailable(ClientType.fromCode(product), DeviceProperty.fromCode(systemProperty), value);
              } catch (Throwable e) {
              logCallbackException("onInformationAvailable()", e);
              alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_INFORMATION_AVAILABLE.getCode());
          }
      }
    }

    /*
     * Report handler
     */
    public static class Report
    {
        /**
         * productError is forwarded as a raw int; only the product is decoded.
         */
        public static void dispatch(int product, int productError)
        {
            try
            {
                callback.onReport(ProductType.fromCode(product), productError);
            }
            catch (Throwable e)
            {
                logCallbackException("onReport()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_REPORT.getCode());
            }
        }
    }

    /*
     * Mobile Authentication function for activations reset
     */
    public static class DeactivateEnd
    {
        /**
         * The email list is passed through unchanged, null included.
         */
        public static void dispatch(int status, List<String> emails)
        {
            try
            {
                callback.onDeactivateEnd(AstStatus.fromCode(status), emails);
            }
            catch (Throwable e)
            {
                logCallbackException("onDeactivateEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_DEACTIVATE_END.getCode());
            }
        }
    }

    /*
     * Mobile Authentication function for hardware devices
     */
    public static class DetectHwDevicesEnd
    {
        /**
         * The model name list is passed through unchanged, null included.
         */
        public static void dispatch(int status, List<String> modelNames)
        {
            try
            {
                callback.onDetectHwDevicesEnd(AstStatus.fromCode(status), modelNames);
            }
            catch (Throwable e)
            {
                logCallbackException("onDetectHwDevicesEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_DETECT_HW_DEVICES_END.getCode());
            }
        }
    }

    public static class ConnectHwDeviceEnd
    {
        /**
         * Decodes only the status before calling onConnectHwDeviceEnd.
         */
        public static void dispatch(int status)
        {
            try
            {
                callback.onConnectHwDeviceEnd(AstStatus.fromCode(status));
            }
            catch (Throwable e)
            {
                logCallbackException("onConnectHwDeviceEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_CONNECT_HW_DEVICE_END.getCode());
            }
        }
    }

    public static class DisconnectHwDeviceEnd
    {
        /**
         * Decodes only the status before calling onDisconnectHwDeviceEnd.
         */
        public static void dispatch(int status)
        {
            try
            {
                callback.onDisconnectHwDeviceEnd(AstStatus.fromCode(status));
            }
            catch (Throwable e)
            {
                logCallbackException("onDisconnectHwDeviceEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_DISCONNECT_HW_DEVICE_END.getCode());
            }
        }
    }

    public static class RegisterOfflineFunctionsEnd
    {
        /**
         * Decodes only the status before calling onRegisterOfflineFunctionsEnd.
         */
        public static void dispatch(int status)
        {
            try
            {
                callback.onRegisterOfflineFunctionsEnd(AstStatus.fromCode(status));
            }
            catch (Throwable e)
            {
                logCallbackException("onRegisterOfflineFunctionsEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_REGISTER_OFFLINE_FUNCTIONS_END.getCode());
            }
        }
    }

    public static class PropertySynchronization
    {
        /**
         * The name passes unchanged; the three ints are decoded through OwnerType, PropertySource
         * and AstStatus, so a failure in any of these decoders skips the delegate.
         */
        public static void dispatch(String propertyName, int product, int property, int global)
        {
            try
            {
                callback.onPropertySynchronization(propertyName, OwnerType.fromCode(product), PropertySource.fromCode(property), AstStatus.fromCode(global));
            }
            catch (Throwable	e)
            {
                logCallbackException("onPropertySynchronization()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_PROPERTY_SYNCHRONIZATION.getCode());
            }
        }
    }

    public static class BusyBegin
    {
        /**
         * Forwards with no arguments, so only the delegate call can fail.
         */
        public static void dispatch()
        {
            try
            {
                callback.onBusyBegin();
            }
            catch (Throwable e)
            {
                logCallbackException("onBusyBegin()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_BUSY_BEGIN.getCode());
            }
        }
    }

    public static class BusyEnd
    {
        /**
         * Forwards with no arguments, so only the delegate call can fail.
         */
        public static void dispatch()
        {
            try
            {
                callback.onBusyEnd();
            }
            catch (Throwable e)
            {
                logCallbackException("onBusyEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_BUSY_END.getCode());
            }
        }
    }

    public static class SetUserIdEnd
    {
        /**
         * Decodes only the status before calling onSetUserIdEnd.
         */
        public static void dispatch(int status)
        {
            try
            {
                callback.onSetUserIdEnd(AstStatus.fromCode(status));
            }
            catch (Throwable e)
            {
                logCallbackException("onSetUserIdEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_SET_USER_ID_END.getCode());
            }
        }
    }

    public static class UrlBlocked
    {
        /**
         * The URL string passes unchanged and the error int is decoded through SecurityError.
         */
        public static void dispatch(final String url, final int securityError)
        {
            try
            {
                callback.onUrlBlocked(url, SecurityError.fromCode(securityError));
            }
            catch (Throwable e)
            {
                logCallbackException("onUrlBlocked()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_URL_BLOCKED.getCode());
            }
        }
    }

    public static class ReceiveLogMessage {
        /**
         * Reports to the static AppLogger instead of the delegate. The work is split into two try
         * blocks, one for the listener check and level decoding and one for the listener call.
         */
        public static void dispatch(final String logMessage, final int logLevel) {
            AppLogger astListener;
            LogLevel level;
            try {
                // A missing listener is not treated as an error: the method returns without
                // decoding the level and without any log entry or alert.
                if (listener == null) {
                    return;
                }
                // Reading the static field into a local makes this call keep its listener even if
                // setListener replaces it afterwards.
                astListener = listener;
                level = LogLevel.fromCode(logLevel);
            } catch (Throwable e) {
                logCallbackException("onReceiveLogMessage()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_RECEIVE_LOG_MESSAGE.getCode());
                // Returning here is needed because level and astListener would otherwise be
                // unassigned below.
                return;
            }
            AppLogger logListener = astListener;
            try {
                // Both catch blocks use the same name and alert code, so the logged stack trace is
                // what tells a decoding failure from a listener failure.
                logListener.onLogMessage(logMessage, level);
            } catch (Throwable e) {
                logCallbackException("onReceiveLogMessage()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_RECEIVE_LOG_MESSAGE.getCode());
            }
        }
    }

    public static class RegisterMessagingEnd {
        public static void dispatch(final int status) {
            try {
                // The delegate is read once into a local, so the call below uses the delegate that
                // was set at this moment.
                LoggingDelegate  delegate = callback;
                delegate.onRegisterMessagingEnd(AstStatus.fromCode(status));
            } catch (Throwable e) {
                logCallbackException("onRegisterMessagingEnd()", e);
                alertVirtualDevice(ErrorMessage.UNCHECKED_EXCEPTION_ON_REGISTER_MESSAGING_END_MESSAGE.getCode());
            }
        }
    }
}

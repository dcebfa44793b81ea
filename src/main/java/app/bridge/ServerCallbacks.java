/*
 * Many calls come as Begin and End pairs around one operation, for instance login, activation, PIN
 * change, transaction and property get or set; the End calls carry the final AstStatus, and some
 * add further int statuses such as mdlStatus and csiStatus. Several operations report only an End,
 * for example deactivation, reactivation, setting the user id, and hardware device connect,
 * disconnect and detection. getAppConfigParameter is the only method that returns a value, and
 * through it the SDK reads host configuration by ConfigKey. The remaining calls report connection
 * states, alerts, reports, messages, busy periods and certificate data.
 */
package app.bridge;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.OwnerType;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import java.util.List;

/**
 * The host's listener: every SDK event reaches the host through one of these calls; the SDK's
 * LoggingDelegate logs each one and forwards it unchanged.
 */
public interface ServerCallbacks {
    /**
     * The result is typed Object, so the caller must cast it to the type expected for the key;
     * this interface fixes no type per key.
     */
    Object getAppConfigParameter(ConfigKey configkey);

    void onPinUnblockBegin();

    void appExit(int exitType);

    void onTransportPinBegin(SmartCardStatus status);

    /**
     * prop is typed Object and arrives paired with a DeviceProperty key.
     */
    void onInformationAvailable(ClientType clientType, DeviceProperty deviceProperty, Object prop);

    void onActivationBegin(ProductType productType);

    void onReport(ProductType productType, int sdkReport);

    void onAlert(ProductType productType, int statusCode, int subCode);

    void onServerConnection(ProductType productType, ConnectionState connectionState);

    void onPinRequiredBegin(ProductType productType, PinEvent pinEvent);

    void onPinChangeBegin(ProductType productType, AstStatus status);

    void onPinChangeEnd(ProductType productType, AstStatus status, int mdlStatus);

    void onSetPropertyEnd(ProductType productType, AstStatus status, int mdlStatus, int csiStatus);

    /**
     * Besides the status, this call reports the remaining PIN attempts and the minimum PIN length
     * as plain ints.
     */
    void onLoginEnd(ProductType productType, AstStatus status, String msg, String csiFrame, int pinAttemptsLeft, int pinMinLength);

    /**
     * The value arrives as raw bytes, together with its AsnType, an int originalEncoding and
     * mdlStatus.
     */
    void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] propertyValue, AsnType asnType, int originalEncoding, int mdlStatus);

    void onTransactionBegin(ProductType productType, String message, ConfirmationType confirm);

    void onDisplayMessage(ProductType productType, String message, Severity severity);

    void onLoginBegin(ProductType productType, List<String> clientNames);

    void onCertificateDataAvailable(ProductType productType, byte[] cert);

    void onRegisterOfflineFunctionsEnd(AstStatus status);

    void onPinUnblockEnd(AstStatus astStatus, int mdlStatus);

    void onDeactivateEnd(AstStatus status, List<String> removedClientNames);

    void onPropertySynchronization(String key, OwnerType ownerType, PropertySource propertySource, AstStatus status);

    void onUrlBlocked(String errorUrl, SecurityError error);

    void onInfoHardwareDisplayMessageEnd();

    void onTransactionBlockEnd(ProductType productType);

    /**
     * Only the Begin of a transaction block carries an int type; the End names just the product.
     */
    void onTransactionBlockBegin(ProductType productType, int type);

    void onDeviceConnection(ProductType productType, ConnectionState connectionState);

    void onActivationEnd(ProductType productType, AstStatus status);

    void onPinRequiredEnd(ProductType productType, AstStatus status, int mdlStatus);

    void onRegisterMessagingEnd(AstStatus status);

    void onDetectHwDevicesEnd(AstStatus status, List<String> hwDevices);

    void onBusyBegin();

    void onTransactionEnd(ProductType productType, AstStatus status);

    void onReActivationEnd(AstStatus status);

    void onInfoHardwareTransactionBegin();

    void onGetPropertyBegin(ProductType productType, AstStatus status);

    void onSetUserIdEnd(AstStatus status);

    void onBusyEnd();

    void onSetPropertyBegin(ProductType productType, AstStatus status);

    void onDisconnectHwDeviceEnd(AstStatus status);

    void onInfoHardwareTransactionEnd();

    void onConnectHwDeviceEnd(AstStatus status);

    void onInfoHardwareDisplayMessageBegin();

    void onTransportPinEnd(AstStatus status);
}

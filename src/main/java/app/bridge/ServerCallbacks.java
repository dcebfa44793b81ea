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
 * Server-side event sink; many events come in a per-product form and a product-less form, such as
 * onStatusCode with and without a ProductType.
 */
public interface ServerCallbacks {
    void onNames(ProductType product, List<String> attributeNames);

    void onData(ProductType product, byte[] data);

    /**
     * Returns Object, so callers must cast according to the key requested.
     */
    Object getConfig(ConfigKey key);

    void onSmartCardStatus(SmartCardStatus status);

    void setDeviceProperty(ClientType clientType, DeviceProperty deviceProperty, Object value);

    void onProductChanged(ProductType product);

    /**
     * An int argument selects this overload; an AstStatus selects onProductStatus(ProductType,
     * AstStatus).
     */
    void onProductStatus(ProductType product, int progress);

    void onProductProgress(ProductType product, int current, int total);

    /**
     * Same parameters as onConnectionChanged; the two are separate entry points.
     */
    void onConnectionState(ProductType product, ConnectionState state);

    void onPinEvent(ProductType product, PinEvent pinEvent);

    void onProductResult(ProductType product, AstStatus status);

    /**
     * Overloaded with onStatusCode(AstStatus, int); the leading ProductType tells them apart.
     */
    void onStatusCode(ProductType product, AstStatus status, int errorCode);

    void onStatusWithProgress(ProductType product, AstStatus status, int current, int total);

    void onRequestResult(ProductType product, AstStatus status, String credentialPath, String key, int value, int flags);

    void onAttributeRead(ProductType product, AstStatus status, byte[] value, AsnType encoding, int current, int total);

    void onConfirmation(ProductType product, String text, ConfirmationType type);

    void onMessage(ProductType product, String text, Severity severity);

    void reset();

    void setTimeout(int timeout);

    void onStatus(AstStatus status);

    void onStatusCode(AstStatus status, int errorCode);

    void onProperty(String credentialPath, OwnerType owner, PropertySource source, AstStatus status);

    void onStatusList(AstStatus status, List<String> credentialPaths);

    void onSecurityError(String url, SecurityError error);

    void start();

    void onProductStopped(ProductType product);

    void onProductCode(ProductType product, int errorCode);

    void onConnectionChanged(ProductType product, ConnectionState state);

    void onProductStatus(ProductType product, AstStatus status);

    void onProductStatusCode(ProductType product, AstStatus status, int errorCode);

    void onComplete(AstStatus status);

    void onCompleteList(AstStatus status, List<String> credentialPaths);

    void stop();

    void onProductFailed(ProductType product, AstStatus status);

    void onFailed(AstStatus status);

    /**
     * pause, resume, finish and flush each have a matching on-prefixed callback that takes an
     * AstStatus.
     */
    void pause();

    void onProductPaused(ProductType product, AstStatus status);

    void onPaused(AstStatus status);

    void resume();

    void onProductResumed(ProductType product, AstStatus status);

    void onResumed(AstStatus status);

    void finish();

    void onFinished(AstStatus status);

    void flush();

    void onFlushed(AstStatus status);
}

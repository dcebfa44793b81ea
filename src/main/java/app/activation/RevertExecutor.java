/*
 * Handler built on the SDK's original delegate that swallows information, server-connection and
 * device-connection callbacks, logging a line for each. When activation or login begins, it clears
 * the SDK delegate and forwards the event to the parent handler. start, described below, makes it
 * the delegate.
 */
package app.activation;

import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;

import java.util.List;

public class RevertExecutor extends DelegatingHandler {

    private final String logTag = AppLog.tagOf(RevertExecutor.class);

    private final ServerCallbacks listener;
    private final BrowserHost connection;
    private final LoggingDelegate sdk;
    /**
     * Only used to build the body sent from start.
     */
    private String userId;

    public RevertExecutor(final ServerCallbacks listener, final String userId, final BrowserHost connection, final LoggingDelegate sdk) {
        super(sdk.getOriginal());
        this.connection = connection;
        this.listener = listener;
        this.sdk = sdk;
        this.userId = userId;
    }

    @Override
    public void onInformationAvailable(ClientType component, DeviceProperty property, Object value) {
        // Only the property is logged; the value is dropped and nothing is forwarded.
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onInformationAvailable callback:").appendEnum(property).newline();
    }

    @Override
    public void onActivationBegin(ProductType complianceType) {
        // The delegate is cleared before forwarding, so later SDK callbacks no longer reach this
        // handler.
        this.sdk.setDelegate((ServerCallbacks) null);
        super.onActivationBegin(complianceType);
    }

    @Override
    public void onServerConnection(ProductType type, ConnectionState connectionState) {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onServerConnection callback:").appendEnum(connectionState).newline();
    }

    @Override
    public void onLoginBegin(ProductType productType, List<String> messages) {
        this.sdk.setDelegate((ServerCallbacks) null);
        super.onLoginBegin(productType, messages);
    }

    @Override
    public void onDeviceConnection(ProductType type, ConnectionState connectionState) {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onDeviceConnection callback:").appendEnum(connectionState).newline();
    }

    /**
     * Installs itself as delegate, so callbacks that follow arrive here, and sends the user id
     * body; that send has no receiver and throws (see UserIdBody.send), so nothing is resent.
     */
    public AstStatus start() {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor starts").newline();
        sdk.setDelegate(this);
        new UserIdBody(userId).send();
        return AstStatus.OK;
    }

    class UserIdBody {

        final byte[] payload;

        UserIdBody(final String userId) {
            // Builds a one-field JSON object, so userId "u1" gives {    "userId": "u1"}, and keeps
            // its bytes in the platform default charset.
            String body = "{" +
                    "    \"userId\": \"" + userId + "\"" +
                    "}";
            payload = body.getBytes();
        }

        public void send() {
            // No receiver is available for the payload.
            throw new NullPointerException();
        }

        private int getTimeout() {
            int timeout = DeviceInformation.INSTANCE.getSettings().getState();
            // A settings state of -1 maps to 10; any other value is returned as it is.
            return timeout == -1 ? 10 : timeout;
        }
    }
}

package app.activation;

import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.ProductType;
import app.bridge.network.client.ServerListener;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;

import java.util.List;

/**
 * Wraps the SDK's original delegate. Only the final status callbacks are forwarded; information
 * and connection callbacks are logged and dropped.
 */
public class RevertExecutor extends DelegatingHandler {

    private final String logTag = AppLog.tagOf(RevertExecutor.class);

    private final ServerListener listener;
    private final BrowserHost connection;
    private final LoggingDelegate sdk;
    private String userId;

    public RevertExecutor(final ServerListener listener, final String userId, final BrowserHost connection, final LoggingDelegate sdk) {
        // The original delegate receives every callback not overridden here.
        super(sdk.getOriginal());
        this.connection = connection;
        this.listener = listener;
        this.sdk = sdk;
        this.userId = userId;
    }

    @Override
    public void onInformationAvailable(ClientType component, DeviceProperty property, Object value) {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onInformationAvailable callback:").appendEnum(property).newline();
    }

    @Override
    public void onUpdateStatus(ProductType complianceType) {
        // Detaches itself from the SDK before forwarding, so later callbacks no longer reach this
        // executor.
        this.sdk.setDelegate((ServerCallbacks) null);
        super.onUpdateStatus(complianceType);
    }

    @Override
    public void onServerConnection(ProductType type, ConnectionState connectionState) {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onServerConnection callback:").appendEnum(connectionState).newline();
    }

    @Override
    public void onUpdateStatusWithMessages(ProductType productType, List<String> messages) {
        this.sdk.setDelegate((ServerCallbacks) null);
        super.onUpdateStatusWithMessages(productType, messages);
    }

    @Override
    public void onDeviceConnection(ProductType type, ConnectionState connectionState) {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor suppressed onDeviceConnection callback:").appendEnum(connectionState).newline();
    }

    /**
     * Installs itself as delegate before resending, so callbacks for the resent request arrive
     * here. It resends the session's last request unchanged with connection mode 0 and returns OK
     * at once; the outcome arrives through the callbacks.
     */
    public AstStatus start() {
        AppLog.LOG.beginEntry(logTag).appendString("RevertExecutor starts").newline();
        sdk.setDelegate(this);
        new UserIdBody(userId).send();
        String url = connection.getSession().getLastRequest().getUrl();
        byte[] data = connection.getSession().getLastRequest().getData();
        String mediaType = connection.getSession().getLastRequest().getMediaType();
        connection.setConnectionMode(0);
        connection.post(url, data, mediaType);
        return AstStatus.OK;
    }

    class UserIdBody {

        final byte[] payload;

        UserIdBody(final String userId) {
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
            int timeout = SdkConfig.INSTANCE.getSettings().getTimeout();
            return timeout == -1 ? 10 : timeout;
        }
    }
}

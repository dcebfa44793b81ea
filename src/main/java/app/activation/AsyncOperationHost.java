package app.activation;

import app.bridge.BrowserHost;
import app.bridge.operation.OperationHost;
import app.bridge.operation.state.OperationRequest;
import app.bridge.operation.state.OperationState;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;

public class AsyncOperationHost extends OperationHost {
    private LoggingDelegate deviceInfo;
    private final BrowserHost environment;
    private CallbackForwarder hostSession;

	public AsyncOperationHost(BrowserHost environment, LoggingDelegate deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.environment = environment;
	}

	public LoggingDelegate getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Each call runs the activation on its own new thread and returns at once. It passes the
	 * environment, device info and host session current at this moment, so later setter calls do
	 * not affect an activation already started.
	 */
	public void startOperation(final OperationRequest stateFactory, final OperationHost.Listener<OperationState> listener) {
		Thread activationThread = new Thread(new AnonymousActivation(listener, stateFactory, environment, deviceInfo, hostSession));
		activationThread.start();
	}

	public void setDeviceInfo(LoggingDelegate mgr) {
		this.deviceInfo = mgr;
	}

	public void setHostSession(CallbackForwarder action) {
		this.hostSession = action;
	}
}

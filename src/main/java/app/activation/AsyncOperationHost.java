/*
 * Runs an activation request off the caller's thread. startOperation builds an AnonymousActivation
 * from the listener, the config, the browser host, the logging delegate and the current callback
 * forwarder, then starts it on a new thread. Call setDeviceInfo and setHostSession before
 * startOperation, because their values are read when the task is built.
 */
package app.activation;

import app.bridge.BrowserHost;
import app.bridge.macro.AstMacroSdk;
import app.bridge.macro.data.AnonymousActivationConfig;
import app.bridge.macro.data.MacroResult;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;

public class AsyncOperationHost extends AstMacroSdk {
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

	public void startOperation(final AnonymousActivationConfig stateFactory, final AstMacroSdk.OnResultListener<MacroResult> listener) {
		// Each call starts a new thread; no thread is reused or joined here.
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

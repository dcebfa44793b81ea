/*
 * Lists what the host can ask of the SDK: showing and closing a WebView, registering offline
 * functions, update handling and logging, starting, suspending, resuming and exiting, and product
 * operations such as login, activation, PIN work, property reads and writes, and hardware device
 * detection and connection. Registration works as an exchange: registerOfflineFunctions takes an
 * OfflineListener and returns a ResponseCallback, and registerUpdate takes an OperationListener
 * and returns the StateListener used to request updates. init and resume return an AstStatus
 * directly, getInformation returns a Screen and readAppConfig returns bytes, while the do-methods
 * return nothing.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.info.Screen;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;

import java.io.InputStream;
import java.net.URL;

/**
 * The SDK as the host app sees it; product-specific calls take a ProductType to choose the target.
 * Results arrive later through the host's ServerCallbacks.
 */
public interface BrowserHost {

    WebView openWebView(Activity activity, String url, WebViewListener authenticationWebViewFactory);

    ResponseCallback registerOfflineFunctions(OfflineListener callback);

    StateListener registerUpdate(OperationListener callback);

    AstStatus init(String userId, byte[] rawData, String version);

    InputStream getHardenedDownload(URL url);

    void suspend();

    void exit(int flags);

    void closeWebView(Activity activity);

    void registerAppLogging(AppLogger logging);

    void doPinChangeRequest(ProductType deviceType);

    void doTransaction(ProductType deviceType, DialogResult resultDialogue, String authCode);

    void doPinRequired(ProductType deviceType, DialogResult resultDialogue, char[] currentPin);

    void doPinChange(ProductType deviceType, DialogResult resultDialogue, char[] currentPin, char[] newPin);

    /**
     * The OwnerType argument is named contentType here, while doSetProperty uses contentType for
     * its AsnType and ownerType for its OwnerType.
     */
    void doGetProperty(ProductType deviceType, String content, OwnerType contentType);

    void doSetProperty(ProductType deviceType, String content, byte[] newPropertyValue, AsnType contentType, OwnerType ownerType, int offsetIndex, int precedingIndex);

    void doLogin(ProductType deviceType, char[] pin, String challenge);

    void doActivation(ProductType deviceType, char[] pin, String activationCode, char[] activationPin);

    /**
     * Same as the overload above, with a trailing otpCode added.
     */
    void doActivation(ProductType deviceType, char[] pin, String activationCode, char[] activationPin, char[] otpCode);

    void doDeactivate(String deactivationCode);

    void doReactivation(char[] pin, String activationCode, char[] pukPin);

    void doTransportPin(char[] currentPin, char[] pinCode);

    void doGetPropertyRequest(ProductType deviceType);

    void doSetUserId(String userId);

    void doPinUnblock(char[] unblockPin, char[] newPin);

    byte[] readAppConfig();

    void doCheckServerReachable();

    void doSetPropertyRequest(ProductType deviceType);

    void doConnectHwDevice(String serialNumber);

    void doDisconnectHwDevice();

    void doDetectHwDevices();

    AstStatus resume();

    Screen getInformation();
}

package app.bridge;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;
import app.bridge.screen.Screen;

import java.io.InputStream;
import java.net.URL;

/**
 * Hosts a WebView session; product-specific calls take a ProductType to choose the target.
 */
public interface BrowserHost {

    WebView createWebView(Activity activity, String webView, WebViewListener listener);

    void init();

    void reset();

    void close();

    void print(String message);

    Screen getScreen();

    void setTimeout(int timeout);

    void attach(Activity activity);

    void send(HostRequest request);

    /**
     * Returns the status directly instead of reporting it through a callback.
     */
    AstStatus post(String url, byte[] body, String mimeType);

    void activate(ProductType productType);

    void deactivate(ProductType productType);

    void release(ProductType productType);

    ResponseCallback responseCallbackFor(ResponseHandler responseHandler);

    StateListener stateListenerFor(OperationListener operationListener);

    AstStatus getStatus();

    InputStream openStream(URL url);

    void respond(ProductType productType, DialogResult result, String data);

    void respond(ProductType productType, DialogResult result, char[] data);

    /**
     * Taking the pin as char[] lets the caller clear it afterwards, which a String cannot be.
     */
    void respond(ProductType productType, DialogResult result, char[] pin, char[] transactionData);

    void writeAttribute(ProductType productType, String typeName, byte[] value, AsnType encoding, OwnerType owner, int itemId, int itemFlags);

    void assignOwner(ProductType productType, String typeName, OwnerType owner);

    void changePin(ProductType productType, char[] currentPin, String newPin);

    void changePuk(ProductType productType, char[] puk, String newPuk, char[] newPin, char[] challenge);

    /**
     * Same parameters as changePuk minus the challenge; argument count and types pick the
     * overload.
     */
    void changePin(ProductType productType, char[] puk, String newPuk, char[] newPin);

    void setPin(char[] pin, char[] type);

    void unlock(char[] pin, String type, char[] puk);

    void unlockWith(char[] puk, char[] newPin);

    void loadPage(String defaultPage);

    byte[] getData();

    void loadUrl(String url);

    void stop();
}

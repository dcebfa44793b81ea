/*
 * Replaces the static handler android.webkit.WebViewCore.sWebCoreHandler with an instance of this
 * class that forwards messages to the original handler. installProxy reads the field by
 * reflection, builds the proxy on the original handler's Looper, writes it back and sets the
 * static enabled flag. Later calls with the flag set and proxyInstance present return true without
 * change. handleMessage drops messages whose what equals proxyChangedMessage and passes the rest
 * straight to the original handleMessage.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;

public class WebCoreHandlerProxy extends Handler {

    private static final String TAG = AppLog.tagOf(WebCoreHandlerProxy.class);

    private Handler delegate;
    public static Handler proxyInstance;
    static boolean proxyEnabled = false;
    static final int proxyChangedMessage = 193;

    public WebCoreHandlerProxy(Handler orig, Looper looper) {
        super(looper);
        delegate = orig;
    }

    public static void setEnabled(boolean pEnabled) {
        proxyEnabled = pEnabled;
    }

    public static boolean isEnabled() {
        return proxyEnabled;
    }

    public static boolean installProxy() {
        // Runs when either the flag is off or no proxy exists, so setEnabled(false) makes the next
        // call read and wrap whatever the field then holds.
        if (!isEnabled() || proxyInstance == null) {
            Log.d("ProxyWebCoreHandler", "set new WebViewCoreHandler");

            // the handler field is replaced via reflection
            try {
                Class webViewCoreClass;
                webViewCoreClass = Class.forName("android.webkit.WebViewCore");

                Field field1 = webViewCoreClass.getDeclaredField("sWebCoreHandler");
                field1.setAccessible(true);
                // For a static field Field.get ignores its argument, so passing the Class works.
                Handler web_core_handler = (Handler) field1.get(webViewCoreClass);

                // Using the original handler's Looper keeps forwarded messages on the same thread
                // as before.
                proxyInstance = new WebCoreHandlerProxy(web_core_handler, web_core_handler.getLooper());
                field1.set(webViewCoreClass, proxyInstance);

                setEnabled(true);
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException cnfex) {
                LOG.beginEntry(TAG).appendString("Error while setProxyWebCoreHandler").appendThrowable(cnfex).newline();
                return false;
            }
        }
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == proxyChangedMessage) {
            LOG.beginEntry(TAG).appendString("PROXY_CHANGED, don't forward").newline();
        } else {
            // Calls handleMessage directly rather than re-sending, so the message is handled
            // within this proxy's own dispatch.
            delegate.handleMessage(msg);
        }
    }
}

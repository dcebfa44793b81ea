/*
 * Both public entry points first make sure the native library is loaded through NativeLoader,
 * using its loaded flag to skip repeat loads. isDeviceSupported reports that flag after the
 * attempt. createBrowserHost builds an AstSdkImpl on the application context without checking the
 * flag.
 */
package sdk.ast.client.app.factory;

import android.app.Activity;
import android.content.Context;

import app.activation.NativeLoader;
import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;

/**
 * How the host app gets the SDK: the native core library is loaded first, then AstSdkImpl is
 * created on it with the host's listener.
 */
public final class SdkFactory {

    private SdkFactory() {
    }

    /**
     * True once the SDK's native core library is loaded on this device.
     */
    public static boolean isDeviceSupported(Context context) {
        // This call may itself trigger the native load, and once loaded is true later calls skip
        // it.
        loadNativeLibrary(context);
        return NativeLoader.loaded;
    }

    /**
     * Creates the SDK for the activity's application; every SDK event reaches callbacks.
     */
    public static BrowserHost createBrowserHost(Activity activity, ServerCallbacks callbacks) {
        loadNativeLibrary(activity);
        // From the activity, only its application context is passed on to AstSdkImpl.
        return new AstSdkImpl(activity.getApplicationContext(), callbacks);
    }

    private static void loadNativeLibrary(Context context) {
        // The flag check keeps the library from being loaded again once loaded is true.
        if (!NativeLoader.loaded) {
            NativeLoader.loadNativeLibrary(context.getApplicationContext());
        }
    }
}

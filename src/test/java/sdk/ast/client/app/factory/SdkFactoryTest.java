/*
 * Creates the SDK through SdkFactory against a host whose callbacks are recorded, then checks that
 * the native library is loaded and that SDK events reach the host. It also checks that a library
 * file changed on disk is refused with an appExit call. Creation starts
 * AstSdkImpl.signatureCheckThread, and create joins it, so any refusal is recorded before the
 * asserts run.
 */
package sdk.ast.client.app.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.activation.NativeLoader;
import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkCallbackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK as the app gets it: created on the loaded, verified native library, events to the host's listener. */
@RunWith(RobolectricTestRunner.class)
public class SdkFactoryTest {

    private final List<String> events = new ArrayList<>();

    /**
     * getAppConfigParameter is answered and not recorded: CONFIG_BUNDLE gets "config-test" and any
     * other key gets null. Every other callback is recorded as its name followed by its arguments.
     */
    private final ServerCallbacks host = (ServerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ServerCallbacks.class}, (proxy, method, args) -> {
                if (method.getName().equals("getAppConfigParameter")) {
                    return args[0] == ConfigKey.CONFIG_BUNDLE ? "config-test" : null;
                }
                events.add(method.getName() + Arrays.toString(args));
                return null;
            });

    private BrowserHost create() throws InterruptedException {
        // The activity is built but never set up, so creation runs without it being created or
        // resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(SdkFactory.isDeviceSupported(activity));
        BrowserHost sdk = SdkFactory.createBrowserHost(activity, host);
        AstSdkImpl.signatureCheckThread.join();
        return sdk;
    }

    @Test
    public void createsTheSdkOnTheVerifiedLibraryAndPassesItsEventsToTheListener() throws Exception {
        assertTrue(create() instanceof AstSdkImpl);
        assertTrue(NativeLoader.loaded);
        assertTrue(loadedLibrary() != null);
        // A successful creation calls the host for nothing but configuration.
        assertEquals(List.of(), events);

        // Raw codes go in and the host receives the matching enum constants.
        SdkCallbackHandler.ActivationEnd.dispatch(ProductType.VIRTUALDEVICE.getCode(), AstStatus.OK.getCode());
        assertEquals(List.of("onActivationEnd[VIRTUALDEVICE, OK]"), events);
    }

    @Test
    public void aChangedLibraryFileIsRefused() throws Exception {
        // The first creation loads the library so that loadedLibrary can find its mapped path.
        create();
        String library = loadedLibrary();
        // One byte is appended to the library file, and the finally block truncates it back so
        // later tests see the unchanged file.
        try (RandomAccessFile file = new RandomAccessFile(library, "rw")) {
            long length = file.length();
            file.seek(length);
            file.write(0);
            try {
                create();
            } finally {
                file.setLength(length);
            }
        }
        // The refused library produces exactly one callback, appExit with 517.
        assertEquals(List.of("appExit[517]"), events);
    }

    /** The file of the native library as this process has mapped it. */
    private static String loadedLibrary() throws Exception {
        // Each maps line ends with the mapped file's path, which starts at the first '/'. The
        // method returns null when libnb.so is not mapped.
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line = maps.readLine(); line != null; line = maps.readLine()) {
                if (line.endsWith("/libnb.so")) {
                    return line.substring(line.indexOf('/'));
                }
            }
        }
        return null;
    }
}

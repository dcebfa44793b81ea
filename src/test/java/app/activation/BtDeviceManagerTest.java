/*
 * Drives a BtDeviceManager, built over a ConfigReader2 whose host is a dynamic proxy, against a
 * token installed through TokenHost. setUp must set the application context before building the
 * manager. The test installs the token and runs detection on a worker thread while it pumps the
 * Robolectric main looper. Only after detection has finished does it connect, read and rename the
 * token, and it ends with disconnect.
 */
package app.activation;

import static com.selrira.midapp.token.TokenAsm.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.ServerCallbacks;
import app.bridge.model.ConfigKey;
import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.token.TokenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/** The SDK's Bluetooth code against the token stand-in: detection, connection, vendor requests. */
@RunWith(RobolectricTestRunner.class)
public class BtDeviceManagerTest {

    private static final String NAME = "mIDentity Air 4711";

    private BtDeviceManager manager;

    @Before
    public void setUp() {
        ContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        // The proxy answers only getAppConfigParameter: CONFIG_BUNDLE yields "config-test" and
        // BLUETOOTH_DISABLE_TIMEOUT yields 30. Any other key, and any other method, yields null.
        ServerCallbacks host = (ServerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerCallbacks.class},
                (proxy, method, args) -> !method.getName().equals("getAppConfigParameter") ? null
                        : args[0] == ConfigKey.CONFIG_BUNDLE ? "config-test" : args[0] == ConfigKey.BLUETOOTH_DISABLE_TIMEOUT ? 30 : null);
        manager = new BtDeviceManager(new ConfigReader2(host));
    }

    @Test
    public void detectsConnectsAndReadsTheToken() throws Exception {
        TokenHost.install(NAME, "00:11:22:33:AA:BB", STATE_OK, "1234", "12345678");
        // detectDevices blocks, so it runs off the test thread while this thread keeps the main
        // looper moving.
        FutureTask<Object[]> detect = new FutureTask<>(manager::detectDevices);
        new Thread(detect).start();
        while (!detect.isDone()) {
            // Idling the main looper every 10 ms lets work posted there run while detection waits
            // on it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertArrayEquals(new Object[] {NAME}, detect.get());

        // connect answers 0 when the connection succeeds.
        assertEquals(0, manager.connect(NAME));
        assertTrue(manager.isConnected());
        // The serial is "MI" followed by the installed address's hex digits without colons, so
        // "00:11:22:33:AA:BB" becomes "MI00112233AABB".
        assertEquals("MI00112233AABB", new String(manager.getSerialNumber(), StandardCharsets.US_ASCII));
        // getDeviceName returns raw property bytes; ByteUtils.toPropertyValue extracts the value,
        // which decodes as UTF-8 to the installed name.
        assertEquals(NAME, new String(ByteUtils.toPropertyValue(manager.getDeviceName()), StandardCharsets.UTF_8));
        assertEquals("V2.15", new String(manager.getFirmwareVersion(), StandardCharsets.US_ASCII));
        assertEquals("V4.20", new String(manager.getBluetoothVersion(), StandardCharsets.US_ASCII));
        // checkBattery returns nothing, so the test only checks that the connection survives the
        // request.
        manager.checkBattery();
        assertTrue(manager.isConnected());
        assertEquals(0, manager.setDeviceName("mIDentity Anna"));
        // Reading the name back shows that the token stored the rename and did not just accept it.
        assertEquals("mIDentity Anna", new String(ByteUtils.toPropertyValue(manager.getDeviceName()), StandardCharsets.UTF_8));
        manager.disconnect();
    }
}

package app.activation;

import static com.selrira.midapp.token.TokenAsm.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.ServerCallbacks;
import app.bridge.model.ConfigKey;
import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.token.TokenAsm;
import com.selrira.midapp.token.TokenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.FutureTask;

/** The SDK's Bluetooth code against the token stand-in: detection, connection, vendor requests, ASM commands. */
@RunWith(RobolectricTestRunner.class)
public class BtDeviceManagerTest {

    private static final String NAME = "mIDentity Air 4711";

    private BtDeviceManager manager;

    @Before
    public void setUp() {
        ContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        ServerCallbacks host = (ServerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerCallbacks.class},
                (proxy, method, args) -> !method.getName().equals("getAppConfigParameter") ? null
                        : args[0] == ConfigKey.CONFIG_BUNDLE ? "config-test" : args[0] == ConfigKey.BLUETOOTH_DISABLE_TIMEOUT ? 30 : null);
        manager = new BtDeviceManager(new ConfigReader2(host));
    }

    @Test
    public void detectsConnectsAndReadsTheToken() throws Exception {
        TokenHost.install(NAME, "00:11:22:33:AA:BB", STATE_OK, "1234", "12345678");
        FutureTask<Object[]> detect = new FutureTask<>(manager::detectDevices);
        new Thread(detect).start();
        while (!detect.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertArrayEquals(new Object[] {NAME}, detect.get());

        assertEquals(0, manager.connect(NAME));
        assertTrue(manager.isConnected());
        assertEquals("MI00112233AABB", new String(manager.getSerialNumber(), StandardCharsets.US_ASCII));
        assertEquals(NAME, new String(ByteUtils.toPropertyValue(manager.getDeviceName()), StandardCharsets.UTF_8));
        assertEquals("V2.15", new String(manager.getFirmwareVersion(), StandardCharsets.US_ASCII));
        assertEquals("V4.20", new String(manager.getBluetoothVersion(), StandardCharsets.US_ASCII));
        manager.checkBattery();
        assertTrue(manager.isConnected());
        assertEquals(0, manager.setDeviceName("mIDentity Anna"));
        assertEquals("mIDentity Anna", new String(ByteUtils.toPropertyValue(manager.getDeviceName()), StandardCharsets.UTF_8));
        manager.disconnect();
    }

    @Test
    public void pinIsVerifiedCountedAndBlockedThroughTheEncryptedAsmChannel() throws Exception {
        TokenHost.install(NAME, "00:11:22:33:AA:BC", STATE_OK, "1234", "12345678");
        new SdkProxy(manager);
        assertNull(TokenAsm.exchange(command(STATUS)));
        assertEquals(0, manager.connect(NAME));

        assertArrayEquals(new byte[] {OK, 1, STATE_OK, 1, 3, 1, 4, 1, 8}, TokenAsm.exchange(command(STATUS)));
        assertArrayEquals(new byte[] {INVALID_PIN, 1, 2}, verify("9999"));
        assertArrayEquals(new byte[] {OK, 1, 3}, verify("1234"));
        assertArrayEquals(new byte[] {INVALID_PIN, 1, 2}, verify("9999"));
        assertArrayEquals(new byte[] {INVALID_PIN, 1, 1}, verify("9999"));
        assertArrayEquals(new byte[] {PIN_BLOCKED, 1, 0}, verify("9999"));
        assertArrayEquals(new byte[] {PIN_BLOCKED, 1, 0}, verify("1234"));

        // a command over several blocks, answered after a WTE packet once the token's button is pressed
        byte[] text = "Transfer 120.00 EUR to AT61 1904 3002 3457 3201, reference 2024-0815-A".getBytes(StandardCharsets.UTF_8);
        assertEquals(OK, status(TokenAsm.exchange(command(UNBLOCK_PIN, ascii("12345678"), ascii("2468")))));
        FutureTask<Boolean> press = new FutureTask<>(() -> TokenHost.press("00:11:22:33:AA:BC"));
        new Thread(press).start();
        byte[] reply = TokenAsm.exchange(command(CONFIRM, ascii("2468"), text));
        assertTrue(press.get());
        assertEquals(OK, status(reply));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text), fields(reply).get(1));
    }

    private static byte[] verify(String pin) throws Exception {
        return TokenAsm.exchange(command(VERIFY_PIN, ascii(pin)));
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}

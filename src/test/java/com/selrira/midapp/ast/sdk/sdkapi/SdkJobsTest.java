package com.selrira.midapp.ast.sdk.sdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;
import com.selrira.midapp.backend.BackendServer;
import com.selrira.midapp.token.TokenAsm;
import com.selrira.midapp.token.TokenHost;
import sdk.ast.client.app.factory.SdkFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's jobs as the app drives them: created through SdkFactory with the host's listener, the
 * native core deciding with the backend server (the default bundle's sdk_config.xml names port
 * 8480) and the PIN state, each end event reaching the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    private static final ProductType VD = ProductType.VIRTUALDEVICE;
    private static final ProductType HW = ProductType.MIDENTITY;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private String policy = "software";
    private int port;

    private final ServerCallbacks host = (ServerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ServerCallbacks.class}, (proxy, method, args) -> {
                if (method.getName().equals("getAppConfigParameter")) {
                    ConfigKey key = (ConfigKey) args[0];
                    return key == ConfigKey.CONFIG_BUNDLE ? "" : key == ConfigKey.CERTIFICATE_POLICY ? policy
                            : key == ConfigKey.ALLOWED_HOST_DEVICES ? ".*" : key == ConfigKey.BLUETOOTH_DISABLE_TIMEOUT ? 30 : null;
                }
                events.add(method.getName() + Arrays.toString(args));
                return null;
            });

    @Before
    public void startServer() throws Exception {
        port = BackendServer.start(8480);
    }

    @After
    public void stopServer() {
        BackendServer.stop();
        new SdkInterface().exit(0); // no polling of a later test's server
    }

    @Test
    public void activationLoginWithPinRetriesAndAQueuedTransaction() throws Exception {
        admin("/admin/user", "user", "alice", "code", "1111-2222-3333");
        BrowserHost sdk = start();
        await("onActivationBegin[VIRTUALDEVICE]");
        sdk.doActivation(VD, "123456".toCharArray(), "alice", "9999-9999-9999".toCharArray());
        await("onActivationEnd[VIRTUALDEVICE, INVALID_ACTIVATION_CODE]");
        sdk.doActivation(VD, "123456".toCharArray(), "alice", "1111-2222-3333".toCharArray());
        await("onCertificateDataAvailable[VIRTUALDEVICE");
        await("onActivationEnd[VIRTUALDEVICE, OK]");
        await("onLoginBegin[VIRTUALDEVICE, [alice]]");

        String id = admin("/admin/transaction", "user", "alice", "text", "Pay 10 EUR").get("id");
        sdk.doLogin(VD, "654321".toCharArray(), "alice");
        await("onLoginEnd[VIRTUALDEVICE, INVALID_PIN, null, null, 2, 0]");
        sdk.doLogin(VD, "123456".toCharArray(), "alice");
        assertTrue(await("onLoginEnd[VIRTUALDEVICE, OK, ").endsWith(", alice, 3, 0]"));
        await("onTransactionBlockBegin[VIRTUALDEVICE, 120]");
        await("onTransactionBegin[VIRTUALDEVICE, Pay 10 EUR, CONFIRMATION_REQUIRED]");
        sdk.doTransaction(VD, DialogResult.OK, "Pay 10 EUR");
        await("onTransactionEnd[VIRTUALDEVICE, OK]");
        await("onTransactionBlockEnd[VIRTUALDEVICE]");
        assertEquals("ACCEPT", admin("/admin/result", "id", id).get("result"));
    }

    @Test
    public void theThirdWrongPinBlocksTheUserAlsoAfterARestart() throws Exception {
        admin("/admin/user", "user", "bob", "code", "1234");
        BrowserHost sdk = start();
        sdk.doActivation(VD, "1111".toCharArray(), "bob", "1234".toCharArray());
        await("onLoginBegin[VIRTUALDEVICE, [bob]]");
        sdk.doLogin(VD, "2222".toCharArray(), null);
        await("onLoginEnd[VIRTUALDEVICE, INVALID_PIN, null, null, 2, 0]");
        sdk.doLogin(VD, "2222".toCharArray(), null);
        await("onLoginEnd[VIRTUALDEVICE, INVALID_PIN, null, null, 1, 0]");
        sdk.doLogin(VD, "2222".toCharArray(), null);
        await("onLoginEnd[VIRTUALDEVICE, INVALID_PIN, null, null, 0, 0]");
        sdk.exit(0);

        sdk = start();
        await("onLoginBegin[VIRTUALDEVICE, [bob]]");
        sdk.doLogin(VD, "1111".toCharArray(), null);
        await("onAlert[VIRTUALDEVICE, 500, 30]");
    }

    @Test
    public void aTokenIsDetectedConnectedActivatedAndLoggedInWithItsOwnPin() throws Exception {
        policy = "hardware";
        TokenHost.install("mIDentity Air 4711", "00:11:22:33:AA:BB", TokenAsm.STATE_OK, "1234", "12345678");
        admin("/admin/user", "user", "carol", "code", "4321");
        BrowserHost sdk = start();
        sdk.doDetectHwDevices();
        await("onDetectHwDevicesEnd[OK, [mIDentity Air 4711]]");
        sdk.doConnectHwDevice("mIDentity Air 4711");
        await("onConnectHwDeviceEnd[OK]");
        await("onLoginBegin[MIDENTITY, []]");
        sdk.doLogin(HW, "1234".toCharArray(), null);
        await("onLoginEnd[MIDENTITY, ACTIVATE_CERTIFICATE, null, null, 3, 0]");
        await("onActivationBegin[MIDENTITY]");
        sdk.doActivation(HW, "1234".toCharArray(), "carol", "4321".toCharArray());
        await("onActivationEnd[MIDENTITY, OK]");
        await("onLoginBegin[MIDENTITY, [carol]]");
        sdk.doLogin(HW, "9999".toCharArray(), null);
        await("onLoginEnd[MIDENTITY, INVALID_PIN, null, null, 2, 0]");
        sdk.doLogin(HW, "1234".toCharArray(), null);
        assertTrue(await("onLoginEnd[MIDENTITY, OK, ").endsWith(", carol, 3, 0]"));
        sdk.doDisconnectHwDevice();
        await("onDisconnectHwDeviceEnd[OK]");
    }

    /** Creates the SDK as the app does and initialises it; the server is reachable. */
    private BrowserHost start() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BrowserHost sdk = SdkFactory.createBrowserHost(activity, host);
        AstSdkImpl.signatureCheckThread.join();
        assertEquals(AstStatus.OK, sdk.init("en", new byte[6], "Security"));
        await("onServerConnection[VIRTUALDEVICE, REACHABLE]");
        return sdk;
    }

    /** Waits for the event that starts with the text, skipping others; returns it. */
    private String await(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(start)) {
                return event;
            }
        }
        fail("no " + start);
        return null;
    }

    private Map<String, String> admin(String path, String... pairs) {
        return NativeHttp.call("http://127.0.0.1:" + port + path, pairs);
    }
}

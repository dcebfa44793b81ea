/*
 * Runs the full SDK against a local BackendServer on AppHost.SERVER_PORT, provisioning a test user
 * with an activation code through AppHost.admin, which also reads device state back. The host
 * proxy turns every non-config callback into a "name[args]" string on the events queue. await
 * scans that queue in order and discards events until one has the wanted prefix. Macro operations
 * deliver MacroResults to a second queue. setUp inits the SDK and waits for onActivationBegin;
 * tearDown exits the SDK before stopping the server.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import app.bridge.ServerCallbacks;
import app.bridge.http.HttpMethod;
import app.bridge.http.HttpRequest;
import app.bridge.http.StatusProvider;
import app.bridge.macro.data.AnonymousActivationConfig;
import app.bridge.macro.data.MacroResult;
import app.bridge.macro.data.ResultStatus;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.astdemo.AppHost;
import com.selrira.midapp.backend.BackendServer;
import sdk.ast.client.app.factory.SdkFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The macro SDK's anonymous activation, cookie sharing and ATC resynchronisation. */
@RunWith(RobolectricTestRunner.class)
public class SdkMacroJobsTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<MacroResult> results = new LinkedBlockingQueue<>();
    private AstSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        BackendServer.start(AppHost.SERVER_PORT);
        // Registers the user with the activation code the tests later send.
        AppHost.admin("/admin/user", "user", "anna", "code", "735911");
        ServerCallbacks host = (ServerCallbacks) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAppConfigParameter")) {
                        return args[0] == ConfigKey.ALLOWED_HOST_DEVICES ? ".*" : args[0] == ConfigKey.CERTIFICATE_POLICY ? "software" : null;
                    }
                    // A call without arguments has null args and becomes "name[]".
                    events.add(method.getName() + Arrays.toString(args == null ? new Object[0] : args));
                    return null;
                });
        sdk = (AstSdkImpl) SdkFactory.createBrowserHost(Robolectric.buildActivity(Activity.class).get(), host);
        AstSdkImpl.signatureCheckThread.join();
        assertEquals(AstStatus.OK, sdk.init("en", new byte[] {1, 0, 0, 0, 0, 1}, "macro"));
        // Every test starts only after activation has begun, so later awaits skip the start-up
        // events.
        await("onActivationBegin");
    }

    @After
    public void tearDown() {
        sdk.exit(0);
        BackendServer.stop();
    }

    /** The host's events up to the first one starting with the given text, which is returned. */
    private String await(String start) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        while (true) {
            String event = events.poll(20, TimeUnit.SECONDS);
            // The failure message lists the skipped events, so a timeout shows what arrived
            // instead.
            assertNotNull("no " + start + " after " + seen, event);
            if (event.startsWith(start)) {
                return event;
            }
            seen.add(event);
        }
    }

    private MacroResult anonymousActivation(String userId, String activationCode) throws InterruptedException {
        // The result arrives through results::add, and the poll gives the operation up to 20
        // seconds.
        sdk.getMacroSdk2().startOperation(new AnonymousActivationConfig().put("userId", userId).put("activationCode", activationCode), results::add);
        MacroResult result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    /** A virtual device activated with PIN 1234 and logged in; returns its device id. */
    private String login() throws InterruptedException {
        sdk.doActivation(ProductType.VIRTUALDEVICE, "1234".toCharArray(), "anna", "735911".toCharArray());
        await("onLoginBegin");
        sdk.doLogin(ProductType.VIRTUALDEVICE, "1234".toCharArray(), "anna");
        // The device id is cut from the event text: the greedy ".*, " removes everything up to the
        // last separator and the bracket is dropped. "onInformationAvailable[VIRTUAL_DEVICE,
        // DEVICE_ID, 1]" yields "1".
        return await("onInformationAvailable").replaceAll(".*, ", "").replace("]", "");
    }

    @Test
    public void anonymousActivationLeavesTheDeviceLoggedIn() throws Exception {
        MacroResult result = anonymousActivation("anna", "735911");
        assertEquals(ResultStatus.OK, result.getState());
        assertEquals("OK", result.getResult().getDisplayMessage());
        // the activation's and login's events stay with the macro SDK; the session's reach the host
        assertEquals("onInformationAvailable[VIRTUAL_DEVICE, DEVICE_ID, 1]", events.poll(20, TimeUnit.SECONDS));
        AppHost.admin("/admin/message", "user", "anna", "text", "welcome");
        assertEquals("onDisplayMessage[VIRTUALDEVICE, welcome, INFO]", await("onDisplayMessage"));
        // The admin readback for device 1 shows the server marked it active.
        assertTrue(AppHost.admin("/admin/device", "device", "1").contains("active=true"));
    }

    @Test
    public void refusedAnonymousActivationReportsItsCauseAndHandsTheEventsBack() throws Exception {
        MacroResult result = anonymousActivation("anna", null);
        // A null activation code fails with ANONYMOUS_ACTIVATION_CONFIG_NULL. The numeric code is
        // the component code times 1,000,000 plus the error code.
        assertEquals(ResultStatus.INTERNAL_ERROR, result.getState());
        assertEquals(ComponentId.ANONYMOUS_ACTIVATION.getCode() * 1000000 + ErrorCode2.ANONYMOUS_ACTIVATION_CONFIG_NULL.getCode(),
                result.getResult().getNumericCode());
        // A wrong activation code fails with ANONYMOUS_ACTIVATION_FAILED under the same encoding.
        result = anonymousActivation("anna", "111111");
        assertEquals(ResultStatus.INTERNAL_ERROR, result.getState());
        assertEquals(ComponentId.ANONYMOUS_ACTIVATION.getCode() * 1000000 + ErrorCode2.ANONYMOUS_ACTIVATION_FAILED.getCode(),
                result.getResult().getNumericCode());
        // With the server down, the state is SSMS_NOT_REACHABLE instead of an internal error.
        BackendServer.stop();
        assertEquals(ResultStatus.SSMS_NOT_REACHABLE, anonymousActivation("anna", "735911").getState());
        BackendServer.start(AppHost.SERVER_PORT);
        // The user is provisioned again on the restarted server before the plain activation.
        AppHost.admin("/admin/user", "user", "anna", "code", "735911");
        sdk.doActivation(ProductType.VIRTUALDEVICE, "1234".toCharArray(), "anna", "735911".toCharArray());
        assertEquals("onActivationEnd[VIRTUALDEVICE, OK]", await("onActivationEnd"));
        // The plain activation reports its end to the host, and none of the refused macros left a
        // late result behind.
        assertTrue(results.isEmpty());
    }

    @Test
    public void cookiesAreSharedWithTheWebViewOnlyWhileSharingIsOn() throws Exception {
        // The socket binds to loopback on a random port. try-with-resources closes it at the end,
        // which makes accept throw and ends serve.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            Thread serving = new Thread(() -> serve(server, received));
            // A daemon thread, so a blocked accept cannot keep the test JVM alive.
            serving.setDaemon(true);
            serving.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/portal";
            CookieManager cookies = CookieManager.getInstance();
            cookies.setCookie(url, "web=1");
            StatusProvider channel = sdk.getAstChannel2();
            // With sharing on, the request carries the WebView's "web=1" instead of its own
            // "own=2" header. The server's "sdk=3" is then stored in the CookieManager.
            channel.transfer(new HttpRequest(url, HttpMethod.GET, new ArrayList<>(List.of("Cookie: own=2")), null, 5));
            assertEquals("Cookie: web=1", received.poll(20, TimeUnit.SECONDS));
            assertTrue(cookies.getCookie(url), cookies.getCookie(url).contains("sdk=3"));

            // Turning sharing off empties the CookieManager. The next request then keeps its own
            // header, and the response cookie is not stored.
            sdk.enableCookieSharing2(false);
            assertFalse(cookies.hasCookies());
            channel.transfer(new HttpRequest(url, HttpMethod.GET, new ArrayList<>(List.of("Cookie: own=2")), null, 5));
            assertEquals("Cookie: own=2", received.poll(20, TimeUnit.SECONDS));
            assertFalse(cookies.hasCookies());
        }
    }

    /** Answers each request with a cookie, passing on the Cookie header it came with. */
    private static void serve(ServerSocket server, BlockingQueue<String> received) {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String cookie = "no cookie";
                    // Headers are read up to the blank line. The last line starting with
                    // "Cookie:", in any case, wins; otherwise "no cookie" is reported.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        cookie = line.regionMatches(true, 0, "Cookie:", 0, 7) ? line : cookie;
                    }
                    received.add(cookie);
                    // Content-Length 0 and Connection: close let the client finish the response
                    // without waiting for more data.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sdk=3; Path=/\r\nContent-Length: 0\r\n"
                            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } catch (java.io.IOException closed) {
            // the test is over
        }
    }

    @Test
    public void atcResynchronisationIsRequestedAtTheNextLoginOnly() throws Exception {
        String device = login();
        assertFalse(AppHost.admin("/admin/device", "device", device).contains("atc="));
        sdk.enableAtcResynchronization();
        sdk.doLogin(ProductType.VIRTUALDEVICE, "1234".toCharArray(), "anna");
        await("onInformationAvailable");
        // The ATC is expected to be the current 30-second step since the epoch; for example,
        // 60,000 ms gives step 2. The previous step is also accepted in case a boundary passed
        // between the login and this line.
        long step = System.currentTimeMillis() / 30000;
        String answer = AppHost.admin("/admin/device", "device", device);
        assertTrue(answer, answer.contains("atc=" + step) || answer.contains("atc=" + (step - 1)));
        sdk.doLogin(ProductType.VIRTUALDEVICE, "1234".toCharArray(), "anna");
        await("onInformationAvailable");
        // A further login without a new request leaves resyncs at 1, so one login consumes the
        // request.
        assertTrue(AppHost.admin("/admin/device", "device", device).contains("resyncs=1"));
    }
}

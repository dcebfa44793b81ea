/*
 * Checks ConfigReader and ConfigReader2 against a proxy host whose answers come from the mutable
 * config map, so each step changes a key before reading it. getConfig does one of three things: it
 * returns the value, returns null for an optional key, or throws SdkStatusException with ROUTER as
 * status and a key-specific sub code. isHostDeviceAllowed2 matches the ALLOWED_HOST_DEVICES rule
 * against the screen configuration fixed by the sw400dp qualifier. It reports every refusal to the
 * host, and the host's non-config calls land in events.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.DeviceProperty;
import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The config values the host answers: their type checks and the allowed-host-devices rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw400dp")
public class ConfigReaderTest {

    /**
     * Shared by the proxy and the tests, so a put here changes what the next read returns.
     */
    private final Map<ConfigKey, Object> config = new HashMap<>();
    private final List<Object> events = new ArrayList<>();
    private ServerCallbacks host;

    @Before
    public void setUp() {
        ContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        config.put(ConfigKey.CONFIG_BUNDLE, "config-test");
        host = (ServerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAppConfigParameter")) {
                        return config.get(args[0]);
                    }
                    // Any call other than a config read is recorded by its second argument, which
                    // for these tests is the reported device property.
                    events.add(args[1]);
                    return null;
                });
    }

    @Test
    public void requiredValuesMustBePresentAndOfTheirType() throws Exception {
        ConfigReader reader = new ConfigReader(host);
        // A missing key throws the IS_NULL sub code, and the String "30" where an Integer is asked
        // throws the TYPE sub code. Only the Integer 30 passes.
        assertCode(SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_IS_NULL, reader, ConfigKey.SERVER_BUSY_TIMEOUT);
        config.put(ConfigKey.SERVER_BUSY_TIMEOUT, "30");
        assertCode(SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE, reader, ConfigKey.SERVER_BUSY_TIMEOUT);
        config.put(ConfigKey.SERVER_BUSY_TIMEOUT, 30);
        assertEquals(Integer.valueOf(30), reader.getConfig(Integer.class, ConfigKey.SERVER_BUSY_TIMEOUT));
        // WEB_VIEW_ERROR_PAGE is absent from the map, yet the read yields null rather than an
        // exception.
        assertEquals(null, reader.getConfig(String.class, ConfigKey.WEB_VIEW_ERROR_PAGE));

        // A CERTIFICATE_POLICY of "Hardware" maps to BOTH.
        config.put(ConfigKey.CERTIFICATE_POLICY, "Hardware");
        assertEquals(ConfigReader2.CertificatePolicy.BOTH, new ConfigReader2(host).getCertificatePolicy());
    }

    @Test
    public void hostDeviceMustMatchTheAllowedRule() {
        ConfigReader2 reader = new ConfigReader2(host);
        // Each of these three rules accepts the sw400dp configuration, and acceptance sends
        // nothing to the host.
        assertAllowed(AstStatus.OK, reader, ".*");
        assertAllowed(AstStatus.OK, reader, ">=small;>=400");
        assertAllowed(AstStatus.OK, reader, ">=small;<=600");
        assertEquals(0, events.size());

        // Both rules are refused with INVALID_STATE, and each refusal posts exactly one
        // UNSUPPORTED_HOST_DEVICE to the host.
        assertAllowed(AstStatus.INVALID_STATE, reader, ">=large;>=600");
        assertAllowed(AstStatus.INVALID_STATE, reader, "all");
        assertEquals(List.of(DeviceProperty.UNSUPPORTED_HOST_DEVICE, DeviceProperty.UNSUPPORTED_HOST_DEVICE), events);
    }

    private void assertAllowed(AstStatus expected, ConfigReader2 reader, String rule) {
        config.put(ConfigKey.ALLOWED_HOST_DEVICES, rule);
        // The rule doubles as the assertion message, so a failure names the rule that broke.
        assertEquals(rule, expected, reader.isHostDeviceAllowed2());
    }

    private static void assertCode(SdkErrorCode expected, ConfigReader reader, ConfigKey key) {
        try {
            reader.getConfig(Integer.class, key);
            fail();
        } catch (SdkStatusException e) {
            // Config errors are attributed to the ROUTER component, with the specific cause in the
            // sub code.
            assertEquals(ComponentId.ROUTER.getCode(), e.statusCode);
            assertEquals(expected.getCode(), e.subCode);
        }
    }
}

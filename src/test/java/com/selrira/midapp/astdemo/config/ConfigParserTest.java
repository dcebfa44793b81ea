/*
 * Checks that ConfigParser turns each bundled app_config.xml into an App with an empty error list
 * and the expected values, and that a broken file yields a list of errors instead of an exception.
 * parseAsset reads the bundles from the Robolectric application's assets. The inline XML test
 * counts errors against App.ConfigKey, so adding a key to that enum changes the expected total.
 */
package com.selrira.midapp.astdemo.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The asset bundles' app_config.xml as ConfigParser reads it, and the errors of a broken file. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    /**
     * Opens the asset through the Robolectric application's AssetManager; try-with-resources
     * closes the stream after parse returns.
     */
    private App parseAsset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new ConfigParser().parse(in);
        }
    }

    @Test
    public void bundlesParseWithTheRulesTheScreensCheck() throws Exception {
        App app = parseAsset("app_config.xml");
        // Comparing with an empty list, rather than asserting isEmpty, makes a failure print the
        // actual error messages.
        assertEquals(Arrays.asList(), app.getAppConfigErrors());
        assertEquals(CertificatePolicy.software, app.getCertificatePolicy());
        // The PIN pattern must match the whole string: six digits pass and five do not.
        assertTrue("123456".matches(app.getPinRegexp()));
        assertFalse("12345".matches(app.getPinRegexp()));
        assertTrue("12345678".matches(app.getPukRegexp()));
        // Activation codes need the dashes: the same twelve digits without them are rejected.
        assertTrue("1234-5678-9012".matches(app.getActivationRegexp()));
        assertFalse("123456789012".matches(app.getActivationRegexp()));
        // Whitelist entries are regular expressions, so the dots are escaped and each URL prefix
        // ends in ".*".
        assertArrayEquals(new String[] {"http://127\\.0\\.0\\.1:8480/.*", "https://127\\.0\\.0\\.1:8443/.*"}, app.getWhitelist());
        assertEquals(30, app.getServerBusyTimeout());
        assertEquals("true", app.getUseInbox());
        assertEquals("WebView", app.getIdleView());

        // The config-hardware bundle differs from the default bundle in its certificate policy.
        App hardware = parseAsset("config-hardware/app_config.xml");
        assertEquals(Arrays.asList(), hardware.getAppConfigErrors());
        assertEquals(CertificatePolicy.hardware, hardware.getCertificatePolicy());
    }

    @Test
    public void brokenFileReportsEachFaultInsteadOfThrowing() {
        // Three elements have bad values and PinRegexp has a valid one; every other key is absent.
        String xml = "<app><useWebView>yes</useWebView><serverBusyTimeout>30s</serverBusyTimeout>"
                + "<certificatePolicy>token</certificatePolicy><PinRegexp>[0-9]{4}</PinRegexp></app>";
        List<String> errors = new ConfigParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getAppConfigErrors();
        assertTrue(errors.contains("useWebView: invalid value 'yes'"));
        assertTrue(errors.contains("serverBusyTimeout: invalid value '30s'"));
        assertTrue(errors.contains("certificatePolicy: invalid value 'token'"));
        assertTrue(errors.contains("PukRegexp: missing"));
        assertFalse(errors.contains("PinRegexp: missing"));
        // 3 invalid values and the 41 - 4 keys that are not there
        assertEquals(3 + App.ConfigKey.values().length - 4, errors.size());

        // Text that is not XML fails before any key is checked, so it gives one error prefixed
        // with the file name, not one error per missing key.
        App notXml = new ConfigParser().parse(new ByteArrayInputStream("useWebView=true".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, notXml.getAppConfigErrors().size());
        assertTrue(notXml.getAppConfigErrors().get(0).startsWith("app_config.xml: "));
    }
}
